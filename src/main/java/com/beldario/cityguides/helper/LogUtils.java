package com.beldario.cityguides.helper;

/**
 * Класс для отладочного вывода логов
 * (вывод отключен)
 */
public class LogUtils {

    /**
     * The body is empty, so every debug call does nothing, though callers still build the message
     * string.
     */
    public static void debug(String classname, String message) {
    }

}
