/*
 * Immutable balance line whose values stay as the server's text. Only plus is parsed, to choose
 * which sign toString shows.
 */
package elletra.taxidriver.objects;

/**
 * One balance entry: a credit (plus) or a debit (minus), as text with two decimals, e.g. "0.00".
 */
public class ObjectBalance {
    private final String date;
    private final String plus;
    private final String minus;
    private final String adres;

    public ObjectBalance(String date, String plus, String minus, String adres) {
        this.date = date;
        this.plus = plus;
        this.minus = minus;
        this.adres = adres;
    }

    public String toStringDate() {
        return date;
    }

    public String toStringAdres() {
        return adres;
    }

    public String getMinus() {
        return minus;
    }

    // 0 when plus is not a number.
    public float getPlusF() {
        try {
            return Float.parseFloat(plus);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        // A positive plus shows "+" and plus. A zero, negative or unparsable plus shows "-" and
        // minus: plus "0.00" with minus "12.50" gives "-12.50".
        return getPlusF() > 0 ? "+" + plus : "-" + minus;
    }
}
