package com.alpha.fengyasong;

import com.nlf.calendar.Lunar;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Today's lunar date at UTC+8, the time the explore page keeps.
 */
public class LunarDate {
    /**
     * Entry 0 is "month|day|solar term": e.g. "冬月|初十|大雪", "闰二月|初一|春分". The solar term is
     * the one in force today, also on the days between two terms.
     */
    public static String[] todayLunar() {
        Lunar lunar = Lunar.fromDate(Calendar.getInstance(TimeZone.getTimeZone("GMT+8")).getTime());
        return new String[]{lunar.getMonthInChinese() + "月|" + lunar.getDayInChinese() + "|"
                + lunar.getPrevJieQi(true).getName()};
    }
}
