package com.youdao.ydpush.pushcore.converter;

/**
 * The result of a push command (register, alias, tag) as BaseYDPushReceiver.onCommandResult gets
 * it. No client of this library reports one.
 */
public class YDPushCommand {
}
