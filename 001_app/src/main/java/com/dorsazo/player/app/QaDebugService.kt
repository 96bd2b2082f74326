/*
 * Answers dumpsys requests for this service with text picked by the first argument, printing the
 * QA scheduler's state for "qa-play-state"; onBind returns null, so the service cannot be bound.
 */
package com.dorsazo.player.app

import android.app.Service
import android.content.Intent
import android.os.IBinder
import dorsazo.defaultplay.QaScheduler
import java.io.FileDescriptor
import java.io.PrintWriter

class QaDebugService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun dump(fd: FileDescriptor?, writer: PrintWriter?, args: Array<out String>?) {
        if (writer == null) {
            return
        }
        // With no arguments a fixed placeholder line is printed; any other first argument gets a
        // fixed string written without a trailing newline.
        if (args.isNullOrEmpty()) {
            dumpPlaceholder(writer)
        } else if (args[0] == "qa-play-state") {
            dumpPlayState(writer)
        } else {
            writer.write("It works!")
        }
    }

    private fun dumpPlaceholder(writer: PrintWriter) {
        writer.println("ddd")
    }

    private fun dumpPlayState(writer: PrintWriter) {
        writer.println(QaScheduler.instance.getState())
    }
}
