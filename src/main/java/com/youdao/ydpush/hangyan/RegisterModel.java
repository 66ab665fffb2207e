/*
 * Plain data holder for the register response: success gates library registration, and a changed
 * mask is stored and reported.
 */
package com.youdao.ydpush.hangyan;

public class RegisterModel {
    int mask;
    boolean success;

    public int getMask() {
        return mask;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
