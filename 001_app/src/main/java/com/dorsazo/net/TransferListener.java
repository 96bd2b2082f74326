/*
 * Reports transfer progress as an int percent, and completion with a FatalError value.
 */
package com.dorsazo.net;

import com.dorsazo.data.FatalError;

public interface TransferListener {
    void onProgress(int percent);

    void onComplete(FatalError error);
}
