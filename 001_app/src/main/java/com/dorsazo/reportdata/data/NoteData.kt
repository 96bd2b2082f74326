package com.dorsazo.reportdata.data

/**
 * The note of a check run that goes to the server (as JSON, through gson): the session, its
 * description, the deciding item's info, the full result text, a suggestion, and whether the run
 * passed.
 */
class NoteData(
    val name: String,
    val desc: String,
    val info: String,
    val detail: String,
    val suggestion: String
) {
    var success: Boolean = false
}
