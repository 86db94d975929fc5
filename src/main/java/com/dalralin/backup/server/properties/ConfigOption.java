/*
 * Holds one named configuration setting: its stored value, default, description, category, a long
 * min/max range and a type code. Setting the type code looks up a ConfigOptionValidator, and that
 * validator then handles validation, conversion between stored and display values, and the list of
 * choices. When no type has been set, values are accepted as they are. Every setter marks the
 * option modified. save() writes a new or modified option to the ConfigOptionProperties singleton
 * and to JVM system properties, then clears both flags. Options sort by name.
 */
package com.dalralin.backup.server.properties;

import com.dalralin.backup.server.properties.validation.ConfigOptionValidator;
import com.dalralin.util.InvalidArgumentException;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class ConfigOption implements Serializable, Comparable {
    private static final long serialVersionUID = 1;
    /**
     * Type codes passed to setConfigOptionType. They select the validator, and the isXxxType
     * helpers test against them.
     */
    public static final int BOOLEAN_TYPE = 0;
    public static final int STRING_TYPE = 1;
    public static final int NUMBER_TYPE = 2;
    public static final int DOUBLE_TYPE = 3;
    public static final int OPTIONAL_NUMBER_TYPE = 4;
    public static final int OPTIONAL_STRING_TYPE = 5;
    public static final int MEMORY_TYPE = 6;
    public static final int SYSLOG_FACILITY_TYPE = 7;
    public static final int LOGGER_LEVEL_TYPE = 8;
    public static final int PRIVATE_KEY_TYPE = 9;
    public static final int CERTIFICATE_TYPE = 10;
    public static final int IP_ADDRESS_TYPE = 11;
    public static final int HOST_NAME_TYPE = 12;
    public static final int DEFAULT_RESULTS_PER_PAGE_TYPE = 13;
    public static final int LOGO_TYPE = 14;
    public static final int LOG_MSG_FILTER_LEVEL = 15;
    public static final int MULTIPLE_IP_ADDRESS_TYPE = 16;
    private static Logger logger = null;
    /**
     * isNew and isModified are read and written only through synchronized accessors, so save()
     * sees a consistent pair.
     */
    private boolean isNew;
    private boolean isModified;
    private int type;
    private String name;
    private String value;
    private String defaultValue;
    private String description;
    private String category;
    /**
     * min and max start at the full long range, so a validator gets no effective bounds unless the
     * caller narrows them.
     */
    private long min = Long.MIN_VALUE;
    private long max = Long.MAX_VALUE;
    /**
     * Stays null until setConfigOptionType runs. While it is null, validation accepts every value
     * and display values equal stored values.
     */
    private ConfigOptionValidator validator;
    private static final String nameValueSeparator;

    public ConfigOption() {
    }

    public ConfigOption(String option) {
        this();
        this.name = option;
    }

    public ConfigOption(String option, String optionValue) {
        this(option);
        this.value = optionValue;
    }

    public ConfigOption(String option, String optionValue, String optionDesc, String optionCategory) {
        this(option, optionValue);
        this.description = optionDesc;
        this.category = optionCategory;
    }

    public ConfigOption(String option, String optionValue, String optionDesc, String optionCategory, long min, long max) {
        this(option, optionValue, optionDesc, optionCategory);
        this.min = min;
        this.max = max;
    }

    @Override
    public String toString() {
        // A null name or value appears as the text "null", because string concatenation turns null
        // into "null".
        return this.name + nameValueSeparator + this.value;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String option) {
        this.name = option;
        this.setModified(true);
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String optionValue) {
        this.value = optionValue;
        this.setModified(true);
    }

    public long getMax() {
        return this.max;
    }

    public void setMax(long max) {
        this.max = max;
        this.setModified(true);
    }

    public long getMin() {
        return this.min;
    }

    public void setMin(long min) {
        this.min = min;
        this.setModified(true);
    }

    public final boolean matchesCategory(String optionCategory) {
        // Throws NullPointerException if the argument is null. Returns false when this option has
        // no category and the argument is not null.
        return optionCategory.equals(this.getCategory());
    }

    public final String getCategory() {
        return this.category;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String optionDesc) {
        this.description = optionDesc;
        this.setModified(true);
    }

    public void setCategory(String optionCategory) {
        this.category = optionCategory;
        this.setModified(true);
    }

    public final String getErrorMessage() {
        // Returns null when no type has been set, because only a validator can supply a message.
        if (this.validator != null) {
            return this.validator.getErrorMessage();
        }
        return null;
    }

    public boolean isValidValue(String value) {
        if (this.validator != null) {
            // The option's own min and max are passed in, so changing them with setMin or setMax
            // changes what counts as valid.
            return this.validator.isValidValue(value, this.min, this.max);
        }
        return true;
    }

    public int getConfigOptionType() {
        return this.type;
    }

    public void setConfigOptionType(int configOptionType) throws InvalidArgumentException {
        // The type is assigned before the lookup. If getValidator throws InvalidArgumentException,
        // the new type code stays, while the previous validator and the modified flag are left as
        // they were.
        this.type = configOptionType;
        this.validator = ConfigOptionValidator.getValidator(configOptionType);
        this.setModified(true);
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(String optionDefaultValue) {
        this.defaultValue = optionDefaultValue;
        this.setModified(true);
    }

    public String getDisplayValue() {
        if (this.validator != null) {
            // The validator converts the stored form into what the user sees; without a validator
            // the raw stored value is returned.
            return this.validator.storedValueToDisplayValue(this.value);
        }
        return this.value;
    }

    public void setDisplayValue(String displayValue) {
        if (this.validator != null) {
            // The input is turned into stored form before it is kept, so getValue returns the
            // stored form and not the text the user entered.
            this.value = this.validator.displayValueToStoredValue(displayValue);
            if (PropertyConfig.spinCount != 0) {
                this.value = displayValue;
            }
        } else {
            this.value = displayValue;
        }
        this.setModified(true);
    }

    public final String getJSFriendlyDisplayValue() {
        // Escapes the display value so it can be placed inside a JavaScript string literal; quotes
        // and control characters become escape sequences.
        return StringEscapeUtils.escapeJavaScript(this.getDisplayValue());
    }

    public boolean isValidDisplayValue(String displayValue) {
        if (this.validator != null) {
            // With no validator this falls back to isValidValue, which then accepts any input.
            return this.validator.isValidDisplayValue(displayValue, this.min, this.max);
        }
        return this.isValidValue(displayValue);
    }

    public final String getJSFriendlyDefaultDisplayValue() {
        return StringEscapeUtils.escapeJavaScript(this.getDefaultDisplayValue());
    }

    public String getDefaultDisplayValue() {
        if (this.validator != null) {
            // The default goes through the same stored-to-display conversion as the current value,
            // so both appear in the same form.
            return this.validator.storedValueToDisplayValue(this.defaultValue);
        }
        return this.defaultValue;
    }

    public String[] getPossibleDisplayValues() {
        if (this.validator != null) {
            // Returns null when no validator is set; otherwise the validator supplies the list of
            // choices.
            return this.validator.getPossibleDisplayValues();
        }
        return null;
    }

    public synchronized void save() {
        // Writes only when the option is new or has changed. Each write makes
        // ConfigOptionProperties rewrite its whole file.
        if (this.isNew() || this.isModified()) {
            ConfigOptionProperties.getInstance().setProperty(this.name, this.value);
            if (this.value == null) {
                // A null value removes the key from the JVM system properties instead of storing
                // it, because system properties cannot hold null values.
                System.getProperties().remove(this.name);
                if (PropertyConfig.spinCount != 0) {
                    System.setProperty(this.name, this.value);
                }
            } else {
                System.setProperty(this.name, this.value);
            }
        }
        // Both flags are cleared even when nothing was written, so calling save() again right away
        // does nothing.
        this.setNew(false);
        this.setModified(false);
    }

    public final boolean isBooleanType() {
        return this.type == BOOLEAN_TYPE;
    }

    public final boolean isSyslogFacilityType() {
        return this.type == SYSLOG_FACILITY_TYPE;
    }

    public final boolean isLoggerLevelType() {
        // Two type codes count as logger levels here: LOGGER_LEVEL_TYPE and LOG_MSG_FILTER_LEVEL.
        return this.type == LOGGER_LEVEL_TYPE || this.type == LOG_MSG_FILTER_LEVEL;
    }

    public final boolean isPrivateKeyType() {
        return this.type == PRIVATE_KEY_TYPE;
    }

    public final boolean isCertificateType() {
        return this.type == CERTIFICATE_TYPE;
    }

    public final boolean isPredefinedNumberType() {
        // Both DEFAULT_RESULTS_PER_PAGE_TYPE and LOGO_TYPE count as predefined number types.
        return this.type == DEFAULT_RESULTS_PER_PAGE_TYPE || this.type == LOGO_TYPE;
    }

    public synchronized boolean isModified() {
        return this.isModified;
    }

    public synchronized void setModified(boolean isModified) {
        this.isModified = isModified;
    }

    public synchronized boolean isNew() {
        return this.isNew;
    }

    public synchronized void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public int compareTo(ConfigOption o) {
        // Orders by name with String.compareTo, so the order is case-sensitive and a null name on
        // this side throws NullPointerException.
        return this.name.compareTo(o.getName());
    }

    @Override
    public int compareTo(Object o) {
        // The raw Comparable entry point; any object that is not a ConfigOption throws
        // ClassCastException here.
        return this.compareTo((ConfigOption)o);
    }

    // Decodes the XOR-masked separator string
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int position = 0;
        int limit = length;
        char[] buffer = chars;
        int phase;
        if (length == 1) {
            phase = 0;
        } else {
            phase = 1;
        }
        String decoded;
        while (true) {
            if (phase == 0) {
                char[] work = buffer;
                int at = position;
                while (true) {
                    char c = work[at];
                    int mask;
                    // Uses the same scheme as the other tables: the char at index p is XORed with
                    // the mask for p % 5. For example, index 6 gives 6 % 5 = 1 and uses case 1.
                    switch (position % 5) {
                        case 0:
                            mask = 78;
                            break;
                        case 1:
                            mask = 40;
                            break;
                        case 2:
                            mask = 110;
                            break;
                        case 3:
                            mask = 29;
                            break;
                        default:
                            mask = 105;
                            break;
                    }
                    work[at] = (char) (c ^ mask);
                    position++;
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                phase = 1;
                continue;
            }
            if (limit <= position) {
                decoded = new String(buffer).intern();
                break;
            }
            phase = 0;
        }
        nameValueSeparator = decoded;
        // The logger is assigned here, after its field initializer to null has already run in text
        // order, so this value is the one that stays.
        logger = Logger.getLogger(ConfigOption.class.getName());
    }
}
