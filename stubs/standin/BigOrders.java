/*
 * Part of the stand-in server (see StandInServer): big orders (大單), computed from Market's
 * 5-minute bars: the trades of a day, today's so far (dynamic.txt, one encrypted line per batch)
 * and new ones for the live feed.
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

class BigOrders {
    static final int BATCH = 20;

    static JSONObject row(Market market, Market.Stock s, int day, double price, long lots, boolean buy, long tlong) throws Exception {
        return new JSONObject().put("c", s.code).put("n", s.name).put("z", StandInServer.f2(price))
                .put("diff", String.format("%+.2f", price - market.previousClose(s, day)))
                .put("tv", lots).put("cg2", buy ? 1 : 0).put("tlong", tlong);
    }

    /** Three big trades per stock and day, at bars chosen from the day's seed, up to now. */
    static JSONArray ofDay(Market market, int day) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        boolean today = Market.ymd(market.days.get(day)).equals(Market.ymd(Market.today()));
        long now = System.currentTimeMillis();
        for (Market.Stock s : market.stocks) {
            Random r = new Random(s.code.hashCode() * 131L + day);
            List<Market.Bar> bars = market.minuteBars(s, day);
            for (int k = 0; k < 3; k++) {
                Market.Bar b = bars.get(r.nextInt(bars.size()));
                long tlong = b.time.getTimeInMillis() + r.nextInt(300) * 1000L;
                if (!today || tlong <= now) {
                    rows.add(row(market, s, day, b.close, 100 + r.nextInt(900), b.close >= b.open, tlong));
                }
            }
        }
        Collections.sort(rows, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("tlong"), b.optLong("tlong"));
            }
        });
        return new JSONArray(rows);
    }

    /** Today's big orders so far, BATCH rows to a line, each line {"arr":[...]} encrypted. */
    static String dynamic(Market market, StandInServer server) throws Exception {
        int day = market.days.size() - 1;
        if (!Market.ymd(market.days.get(day)).equals(Market.ymd(Market.today()))) {
            return "";
        }
        JSONArray all = ofDay(market, day);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < all.length(); i += BATCH) {
            JSONArray arr = new JSONArray();
            for (int k = i; k < Math.min(all.length(), i + BATCH); k++) {
                arr.put(all.get(k));
            }
            text.append(StandInServer.encrypt(new JSONObject().put("arr", arr).toString())).append("\n");
        }
        return text.toString();
    }

    /**
     * A new big order at the stock's current price and in its current 5-minute bar: after the
     * close that is the session's last bar.
     */
    static JSONObject live(Market market, Random r) throws Exception {
        Market.Stock s = market.stocks.get(r.nextInt(market.stocks.size()));
        int day = market.days.size() - 1;
        Market.Bar now = market.quote(s);
        long start = now.time.getTimeInMillis();
        long tlong = start + Math.min(299999, Math.max(0, System.currentTimeMillis() - start));
        return row(market, s, day, now.close, 100 + r.nextInt(900), r.nextBoolean(), tlong);
    }
}
