/*
 * Supplies the DeviceProp list; @Keep guards the interface against code shrinking.
 */
package com.dorsazo.prop;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public interface PropInterface {
    List<DeviceProp> getPropList();
}
