/*
 * Part of the stand-in server (see StandInServer): chart data for gettwquote2018.php and the
 * intraday ranking sheets, computed from Market.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

class Quotes {
    /** Ranking sheets: url suffix and title; the prefix rt / st / kt picks all / listed / OTC stocks. */
    static final String[][] RANKINGS = {{"vol", "成交量排行"}, {"up", "漲幅排行"}, {"down", "跌幅排行"}};
    static final int ROWS = 150;

    /** {"arrdata":[rows], "arreps":[quarters]}; both empty for an unknown code. */
    static JSONObject chart(Market market, String code, String type) throws Exception {
        JSONObject answer = new JSONObject().put("arrdata", new JSONArray()).put("arreps", new JSONArray());
        Market.Stock s = market.stock(code);
        if (s == null || type == null) {
            return answer;
        }
        JSONArray rows = answer.getJSONArray("arrdata");
        if (type.endsWith("m") && type.length() > 1) {
            int per = Integer.parseInt(type.substring(0, type.length() - 1)) / 5;
            List<Market.Bar> bars = new ArrayList<Market.Bar>();
            for (int day = Math.max(0, market.days.size() - 3); day < market.days.size(); day++) {
                bars.addAll(market.minuteBars(s, day));
            }
            for (Market.Bar b : Market.group(bars, 0, per)) {
                rows.put(new JSONArray().put(String.format("%s%02d%02d", Market.ymd(b.time),
                        b.time.get(Calendar.HOUR_OF_DAY), b.time.get(Calendar.MINUTE)))
                        .put(b.open).put(b.high).put(b.low).put(b.close).put(b.share));
            }
        } else {
            List<Market.Bar> bars = new ArrayList<Market.Bar>(s.days);
            bars.set(bars.size() - 1, market.traded(s, bars.size() - 1));
            if (type.equals("w")) {
                bars = Market.group(bars, Calendar.WEEK_OF_YEAR, 0);
            } else if (type.equals("m")) {
                bars = Market.group(bars, Calendar.MONTH, 0);
            } else if (!type.equals("d")) {
                return answer;
            }
            for (Market.Bar b : bars.subList(Math.max(0, bars.size() - ROWS), bars.size())) {
                rows.put(new JSONObject().put("ddate", Market.ymd(b.time)).put("openp", b.open).put("highp", b.high)
                        .put("lowp", b.low).put("closep", b.close).put("share", b.share)
                        .put("fundshare", b.fund1).put("fundshare2", b.fund2).put("fundshare3", b.fund3)
                        .put("fundsharesum", b.fund1 + b.fund2 + b.fund3)
                        .put("ss1", b.ss1).put("ss2", b.ss2).put("ss3", b.ss3)
                        .put("major", b.major).put("minor", Math.round((100 - b.major) * 60) / 100.0));
            }
        }
        answer.put("arreps", eps(s));
        return answer;
    }

    /** Earnings per share for the last 12 quarters: the quarter, its year to date and its last four. */
    static JSONArray eps(Market.Stock s) throws Exception {
        Random r = new Random(s.code.hashCode() * 7L);
        Calendar today = Market.today();
        int year = today.get(Calendar.YEAR) - 3;
        List<double[]> quarters = new ArrayList<double[]>();
        JSONArray out = new JSONArray();
        double base = s.firstPrice / 60;
        for (int y = year; y <= today.get(Calendar.YEAR); y++) {
            double ytd = 0;
            for (int q = 1; q <= 4; q++) {
                if (y == today.get(Calendar.YEAR) && q > today.get(Calendar.MONTH) / 3) {
                    break;
                }
                double e = Math.round(base * (0.6 + r.nextDouble()) * 100) / 100.0;
                ytd += e;
                quarters.add(new double[]{y * 10 + q, e, ytd});
            }
        }
        for (int i = Math.max(0, quarters.size() - 12); i < quarters.size(); i++) {
            double four = 0;
            for (int k = Math.max(0, i - 3); k <= i; k++) {
                four += quarters.get(k)[1];
            }
            out.put(new JSONObject().put("q", String.valueOf((int) quarters.get(i)[0])).put("eps", quarters.get(i)[1])
                    .put("eps2", Math.round(quarters.get(i)[2] * 100) / 100.0).put("eps3", Math.round(four * 100) / 100.0));
        }
        return out;
    }

    /** A ranking sheet now: rt_/st_/kt_ + vol/up/down. */
    static JSONObject ranking(final Market market, String name) throws Exception {
        String[] parts = name.split("_", 2);
        if (parts.length < 2) {
            return null;
        }
        final int day = market.days.size() - 1;
        List<Market.Stock> list = new ArrayList<Market.Stock>();
        for (Market.Stock s : market.stocks) {
            if (parts[0].equals("rt") || (parts[0].equals("st") && !s.otc()) || (parts[0].equals("kt") && s.otc())) {
                list.add(s);
            }
        }
        final String kind = parts[1];
        if (!kind.equals("vol") && !kind.equals("up") && !kind.equals("down")) {
            return null;
        }
        Collections.sort(list, new Comparator<Market.Stock>() {
            public int compare(Market.Stock a, Market.Stock b) {
                return Double.compare(key(b), key(a));
            }

            double key(Market.Stock s) {
                double change = market.quote(s).close / market.previousClose(s, day) - 1;
                return kind.equals("vol") ? volume(market, s) : kind.equals("up") ? change : -change;
            }
        });
        JSONArray cols = new JSONArray();
        for (String c : new String[]{"代號", "股票", "成交", "漲跌", "漲幅%", "成交量"}) {
            cols.put(new JSONObject().put("name", c));
        }
        JSONArray rows = new JSONArray();
        for (Market.Stock s : list) {
            double z = market.quote(s).close;
            double y = market.previousClose(s, day);
            rows.put(new JSONObject().put("代號", s.code).put("股票", s.name).put("成交", StandInServer.f2(z))
                    .put("漲跌", String.format("%+.2f", z - y)).put("漲幅%", String.format("%+.2f", (z / y - 1) * 100))
                    .put("成交量", String.valueOf(volume(market, s))));
        }
        return new JSONObject().put("mtime", market.dataTime().getTimeInMillis() / 1000).put("arrcol", cols).put("arrdata", rows);
    }

    /** Lots traded so far on the last trading day. */
    static long volume(Market market, Market.Stock s) {
        Market.Bar now = market.quote(s);
        long v = 0;
        for (Market.Bar b : market.minuteBars(s, market.days.size() - 1)) {
            if (!b.time.after(now.time)) {
                v += b.share;
            }
        }
        return v;
    }
}
