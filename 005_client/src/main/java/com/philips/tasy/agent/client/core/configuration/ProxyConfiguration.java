/*
 * Holds one proxy setting, a type plus host, port, user and password strings, built from explicit
 * values, a map, JSON through the any-setter, or a preferences node, and pushes it into JVM-wide
 * state. All values pass through put(), which sends the "type" key to the type field and every
 * other key into the map, so the four known keys are always present even when null. apply() first
 * resets the proxy system properties and the default authenticator, then writes either the
 * use-system-proxies flag or the custom values in "http." and "https." forms. The installed
 * authenticator reads those properties back at each challenge. encrypt() and decrypt() change only
 * the stored password, in place.
 */
package com.philips.tasy.agent.client.core.configuration;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Strings;
import com.philips.tasy.agent.commons.security.Crypto;
import com.philips.tasy.agent.commons.security.CryptoException;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ProxyConfiguration {

    // region static members
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyConfiguration.class);

    /**
     * Never stored in the map; put() matches it without regard to case and puts its value in the
     * type field.
     */
    private static final String TYPE_KEY = "type";

    /**
     * Only this name is written without a protocol prefix, through the boolean overload.
     */
    private static final String USE_SYSTEM_PROXIES_SYSTEM_PROPERTY = "java.net.useSystemProxies";

    private static final String HOST_KEY = "host";
    /**
     * These names are suffixes: "proxyHost" is written as "http.proxyHost" and "https.proxyHost".
     */
    private static final String HOST_SYSTEM_PROPERTY = "proxyHost";

    private static final String PORT_KEY = "port";
    private static final String PORT_SYSTEM_PROPERTY = "proxyPort";

    private static final String USER_KEY = "user";
    private static final String USER_SYSTEM_PROPERTY = "proxyUser";

    private static final String PASS_KEY = "password";
    private static final String PASS_SYSTEM_PROPERTY = "proxyPassword";

    /**
     * The four keys that the constructor seeds and that merge, the emptiness checks, equals and
     * hashCode go through; the type is not among them.
     */
    private static final List<String> ALL_KEYS = Arrays.asList(HOST_KEY, PORT_KEY, USER_KEY, PASS_KEY);
    // endregion

    // region private fields
    private ProxyConfigurationType type;

    private final Map<String, String> properties = new HashMap<>();
    // endregion

    // region constructors

    private ProxyConfiguration() {
        for (String key : ALL_KEYS) {
            this.properties.put(key, null);
        }
    }

    private ProxyConfiguration(ProxyConfigurationType type) {
        this();
        this.type = type;
    }

    public static ProxyConfiguration from(ProxyConfigurationType type, String host, String port, String user,
            String pass) {
        ProxyConfiguration instance = new ProxyConfiguration(type);
        instance.put(HOST_KEY, host);
        instance.put(PORT_KEY, port);
        instance.put(USER_KEY, user);
        instance.put(PASS_KEY, pass);
        return instance;
    }

    /**
     * Map entries go through put(), so a "type" entry in any case replaces the type argument, and
     * keys other than the four are kept as extra entries.
     */
    public static ProxyConfiguration from(ProxyConfigurationType type, Map<String, String> map) {
        ProxyConfiguration instance = new ProxyConfiguration(type);
        map.forEach(instance::put);
        return instance;
    }

    public static ProxyConfiguration from(Preferences node) {
        // A key missing from the node reads as "", so an empty node gives four empty strings and a
        // null type.
        Function<String, String> getter = key -> node.get(key, "");
        String type = getter.apply(TYPE_KEY);
        Map<String, String> map = ALL_KEYS
                .stream()
                .collect(Collectors
                        .toMap(Function.identity(), getter));
        // An empty type gives a null type, which apply() treats as a reset; a non-empty value must
        // match a constant name exactly, or valueOf throws IllegalArgumentException.
        if (Strings.isNullOrEmpty(type)) {
            return from(null, map);
        } else {
            return from(ProxyConfigurationType.valueOf(type), map);
        }
    }

    // endregion


    // region properties
    private String get(String key) {
        return this.properties.get(key);
    }

    /**
     * Jackson calls this for each JSON property that has no other setter, which is every property
     * here, because the class has only getters.
     */
    @JsonAnySetter
    private void put(String key, String value) {
        Objects.requireNonNull(key);
        if (TYPE_KEY.equalsIgnoreCase(key)) {
            if (value == null) {
                this.type = null;
            } else {
                this.type = ProxyConfigurationType.valueOf(value);
            }
        } else {
            // A null value is kept as a null entry, which get() cannot tell apart from a key that
            // was never set.
            this.properties.put(key, value);
        }
    }

    // endregion

    // region public methods

    public void encrypt() {
        try {
            // Each call encrypts the current value again, so encrypt and decrypt must alternate,
            // and both use the default charset.
            String password = get(PASS_KEY);
            if (password != null) {
                this.put(PASS_KEY, Crypto.encryptedBase64String(password, Charset.defaultCharset()));
            }
        } catch (CryptoException e) {
            // On failure the password is left unencrypted.
            LOGGER.debug("Error while encrypting proxy fields.", e);
        }
    }

    public void decrypt() {
        try {
            String password = get(PASS_KEY);
            if (password != null) {
                this.put(PASS_KEY, Crypto.decryptBase64String(password, Charset.defaultCharset()));
            }
        } catch (CryptoException e) {
            // On failure the password is left as it is.
            LOGGER.debug("Error while decrypting proxy fields.", e);
        }
    }

    /**
     * For example, with the predicate (a, b) -> Strings.isNullOrEmpty(a), an empty host takes the
     * other object's "proxy" while a port already set is kept; the type is never merged.
     */
    public void merge(ProxyConfiguration that, BiPredicate<String, String> predicate) {
        ALL_KEYS.forEach(key -> {
            String thisValue = this.get(key);
            String thatValue = that.get(key);
            if (predicate.test(thisValue, thatValue)) {
                this.put(key, thatValue);
            }
        });
    }

    /**
     * True only when the type is null and each of the four values is null or "".
     */
    public boolean allNullOrEmpty() {
        return type == null && ALL_KEYS.stream().map(this::get) .allMatch(Strings::isNullOrEmpty);
    }

    /**
     * A SYSTEM_PROXY setting with no host still counts as having an empty field, so allFilled() is
     * false for it.
     */
    public boolean anyNullOrEmpty() {
        return type == null || ALL_KEYS.stream().map(this::get) .anyMatch(Strings::isNullOrEmpty);
    }

    public boolean allFilled() {
        return !anyNullOrEmpty();
    }

    public boolean anyFilled() {
        return !allNullOrEmpty();
    }

    /**
     * NO_PROXY takes the default branch and resets. Any exception, for example a SecurityException
     * from System.setProperty, is logged at debug level and swallowed, leaving whatever was
     * written before it.
     */
    public void apply() {
        try {
            if (this.type == null) {
                this.resetProxy();
            } else switch (this.type) {
                case SYSTEM_PROXY:
                    this.applySystemProxy();
                    break;
                case CUSTOM_PROXY:
                    this.applyCustomProxy();
                    break;
                default:
                    this.resetProxy();
                    break;
            }
        } catch (Exception e) {
            LOGGER.debug("Error while applying proxy config.", e);
        }
    }

    // endregion

    // region private apply methods
    private void resetProxy() {
        // The use-system-proxies flag has no prefix and is turned off; the others are cleared in
        // their "http." and "https." forms, the only names the shared setter writes.
        this.setSystemProperty(USE_SYSTEM_PROXIES_SYSTEM_PROPERTY, false);
        this.clearSystemProperty(HOST_SYSTEM_PROPERTY);
        this.clearSystemProperty(PORT_SYSTEM_PROPERTY);
        this.clearSystemProperty(USER_SYSTEM_PROPERTY);
        this.clearSystemProperty(PASS_SYSTEM_PROPERTY);
        Authenticator.setDefault(null);
    }

    private void applySystemProxy() {
        // Resetting first drops custom host properties and the authenticator left by an earlier
        // CUSTOM_PROXY apply.
        this.resetProxy();
        this.setSystemProperty(USE_SYSTEM_PROXIES_SYSTEM_PROPERTY, true);
    }


    private void applyCustomProxy() {
        // The reset also turns use-system-proxies off, so only the custom values written next take
        // effect.
        this.resetProxy();
        this.setSystemProperty(HOST_SYSTEM_PROPERTY, get(HOST_KEY));
        this.setSystemProperty(PORT_SYSTEM_PROPERTY, get(PORT_KEY));
        this.setSystemProperty(USER_SYSTEM_PROPERTY, get(USER_KEY));
        this.setSystemProperty(PASS_SYSTEM_PROPERTY, get(PASS_KEY));

        // The default authenticator is global to the JVM and reads the system properties at each
        // challenge, not the fields of this object.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {

                // Only proxy challenges get credentials; a lower-cased protocol such as "https"
                // selects the "https." properties, and a server challenge or a proxy on another
                // host or port gets null.
                if (getRequestorType() == RequestorType.PROXY) {
                    String prot = getRequestingProtocol().toLowerCase();
                    String host = getSystemProperty(prot, HOST_SYSTEM_PROPERTY);
                    String port = getSystemProperty(prot, PORT_SYSTEM_PROPERTY);
                    String user = getSystemProperty(prot, USER_SYSTEM_PROPERTY);
                    String pass = getSystemProperty(prot, PASS_SYSTEM_PROPERTY);
                    boolean sameHost = getRequestingHost().equalsIgnoreCase(host);
                    boolean samePort = getRequestingPort() == Integer.parseInt(port);

                    if (sameHost && samePort) {
                        return new PasswordAuthentication(user, pass.toCharArray());
                    }
                }
                return null;
            }
        });
    }

    /**
     * Returns "" when the property is not set.
     */
    private String getSystemProperty(String protocol, String name) {
        return System.getProperty(String.format("%s.%s", protocol, name), "");
    }

    private void setSystemProperty(String name, String value) {
        // A missing value is written as empty, the same as a cleared property.
        System.setProperty(String.format("http.%s", name), Strings.nullToEmpty(value));
        System.setProperty(String.format("https.%s", name), Strings.nullToEmpty(value));
    }

    private void setSystemProperty(String name, boolean value) {
        System.setProperty(name, String.valueOf(value));
    }

    private void clearSystemProperty(String name) {
        // Clearing writes an empty string in both prefixed forms and does not remove the
        // properties.
        this.setSystemProperty(name, "");
    }

    // endregion

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof ProxyConfiguration) {
            ProxyConfiguration thatProxy = (ProxyConfiguration) that;
            // Compares only the four keys and not the type, as hashCode does; callers compare the
            // type on its own.
            return ALL_KEYS.stream().allMatch(key -> Objects.equals(this.get(key), thatProxy.get(key)));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals() compares, so equal objects get equal hashes
        // whatever their types.
        return Objects.hash(this.get(HOST_KEY), this.get(PORT_KEY), this.get(USER_KEY), this.get(PASS_KEY));
    }

    // region getters
    @JsonGetter(TYPE_KEY)
    public ProxyConfigurationType type() {
        return type;
    }

    @JsonGetter(HOST_KEY)
    public String host() {
        return this.get(HOST_KEY);
    }

    @JsonGetter(PORT_KEY)
    public String port() {
        return this.get(PORT_KEY);
    }

    @JsonGetter(USER_KEY)
    public String user() {
        return this.get(USER_KEY);
    }

    @JsonGetter(PASS_KEY)
    public String pass() {
        // After encrypt() this returns the encrypted text, so serialized JSON holds the encrypted
        // password only when encrypt() ran first.
        return this.get(PASS_KEY);
    }

    // endregion
}
