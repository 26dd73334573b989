package com.fennevio.biom.commanderlink.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date text helpers.
 */
public class MyDateUtil {

    /**
     * Returns the current local date and time as "yyyy-MM-dd HH:mm:ss", formatted with the English
     * locale so the digits do not depend on the device language.
     */
    public static String getDateEN() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }
}
