/*
 * Immutable holder for one account's display data: every field is set once in the constructor and
 * only read through the getters.
 */
package elletra.taxidriver.objects;

/**
 * A driver account on a taxi service; def 1 marks the default account.
 */
public class ObjectAccount {
    private final int def;
    private final String title;
    private final String country;
    private final String city;
    private final String login;

    /**
     * There are no checks: null strings are stored and returned as given.
     */
    public ObjectAccount(int def, String title, String country, String city, String login) {
        this.def = def;
        this.title = title;
        this.country = country;
        this.city = city;
        this.login = login;
    }

    public int getDef() {
        return def;
    }

    public String getTitle() {
        return title;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getLogin() {
        return login;
    }
}
