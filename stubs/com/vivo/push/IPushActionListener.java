/* Plain stand-in of vivo's push SDK: the answer to turning push on or off (0 = done). */
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
