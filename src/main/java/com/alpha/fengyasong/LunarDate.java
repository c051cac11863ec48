package com.alpha.fengyasong;

import com.nlf.calendar.Lunar;

import java.util.Date;

/**
 * Today's lunar date; the package reads a date at UTC+8.
 */
public class LunarDate {
    /**
     * Entry 0 is "month|day|solar term": e.g. "冬月|初十|大雪", "闰二月|初一|春分". The solar term is
     * the one in force today, also on the days between two terms.
     */
    public static String[] todayLunar() {
        Lunar lunar = Lunar.fromDate(new Date());
        return new String[]{lunar.getMonthInChinese() + "月|" + lunar.getDayInChinese() + "|"
                + lunar.getPrevJieQi(true).getName()};
    }
}
