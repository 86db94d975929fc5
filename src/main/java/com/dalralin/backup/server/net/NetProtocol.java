/*
 * Static checks for protocol settings: a mode flag that must be MODE_OFF or MODE_ON, a level from
 * 1 to 9, and a chunk size from 1 to LEVEL_MAX, plus a block of long code constants. Each validate
 * method throws InvalidArgumentException with a message taken from the strings array, which the
 * static initializer fills before any method can run. The isValid methods turn those throws into
 * booleans. The two-argument validateMode also ties an enabled mode to a CipherSpec whose own mode
 * must match.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.crypto.CipherSpec;

public abstract class NetProtocol {

    /**
     * The only two accepted mode values; validateMode, isModeFlag and the CipherSpec check all
     * compare against exactly these.
     */
    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;
    /**
     * Upper bound used by validateChunkSize; validateLevel does not use it.
     */
    public static final int LEVEL_MAX = 65568;
    /**
     * Holds the same value as LEVEL_MAX, so the two are interchangeable wherever that bound is
     * compared.
     */
    public static final int LEVEL_MAX_ALT = 65568;
    /**
     * Declared long because every code value lies above Integer.MAX_VALUE (2147483647) but below
     * 2^32, so none of them fits in an int.
     */
    public static final long CODE_1 = 3790071280L;
    /**
     * Values mostly rise in steps of one but with gaps, e.g. CODE_2 ends in 281 and CODE_3 in 283,
     * so a code's value cannot be computed from its index.
     */
    public static final long CODE_2 = 3790071281L;
    public static final long CODE_3 = 3790071283L;
    public static final long CODE_4 = 3790071284L;
    public static final long CODE_5 = 3790071285L;
    public static final long CODE_6 = 3790071286L;
    public static final long CODE_7 = 3790071287L;
    public static final long CODE_8 = 3790071288L;
    public static final long CODE_9 = 3790071289L;
    public static final long CODE_10 = 3790071290L;
    public static final long CODE_11 = 3790071294L;
    public static final long CODE_12 = 3790071295L;
    public static final long CODE_13 = 3790071296L;
    public static final long CODE_14 = 3790071297L;
    public static final long CODE_15 = 3790071298L;
    public static final long CODE_16 = 3790071299L;
    public static final long CODE_17 = 3790071300L;
    public static final long CODE_18 = 3790071301L;
    public static final long CODE_19 = 3790071302L;
    public static final long CODE_20 = 3790071303L;
    public static final long CODE_21 = 3790071304L;
    public static final long CODE_22 = 3790071305L;
    public static final long CODE_23 = 3790071306L;
    public static final long CODE_24 = 3790071307L;
    public static final long CODE_25 = 3790071308L;
    public static final long CODE_26 = 3790071309L;
    public static final long CODE_27 = 3790071310L;
    public static final long CODE_28 = 3790071311L;
    public static final long CODE_29 = 3790071312L;
    public static final long CODE_30 = 3790071313L;
    public static final long CODE_31 = 3790071358L;
    public static final long CODE_32 = 3790071359L;
    public static final long CODE_33 = 3790071534L;
    public static final long CODE_34 = 3790071535L;
    public static final long CODE_35 = 3790071536L;
    public static final long CODE_36 = 3790071537L;
    public static final long CODE_37 = 3790071538L;
    public static final long CODE_38 = 3790071539L;
    public static final long CODE_39 = 3790071540L;
    public static final long CODE_40 = 3790072046L;
    public static final long CODE_41 = 3790072047L;
    public static final long CODE_42 = 3790072048L;
    public static final long CODE_43 = 3790072049L;
    public static final long CODE_44 = 3790072050L;
    public static final long CODE_45 = 3790072051L;
    public static final long CODE_46 = 3790072052L;
    public static final long CODE_47 = 3790072053L;
    public static final long CODE_48 = 3790072126L;
    public static final long CODE_49 = 3790072127L;
    public static final long CODE_50 = 3790072128L;
    public static final long CODE_51 = 3790072129L;
    public static final long CODE_52 = 3790072130L;
    public static final long CODE_53 = 3790072131L;
    public static final long CODE_54 = 3790072132L;
    /**
     * Not sorted by value: CODE_55 (3790071678) is lower than CODE_54 (3790072132), and CODE_58
     * below is lower than CODE_57.
     */
    public static final long CODE_55 = 3790071678L;
    public static final long CODE_56 = 3790071679L;
    public static final long CODE_57 = 3790071695L;
    public static final long CODE_58 = 3790071681L;
    public static final long CODE_59 = 3790072558L;
    public static final long CODE_60 = 3790072559L;
    public static final long CODE_61 = 3790072560L;
    public static final long CODE_62 = 3790072561L;
    public static final long CODE_63 = 3790072814L;
    public static final long CODE_64 = 3790073070L;
    public static final long CODE_65 = 3790073071L;
    public static final long CODE_66 = 3790073072L;
    public static final long CODE_67 = 3790073073L;
    /**
     * Again lower than the constant before it, as is CODE_73 relative to CODE_72, so lookups must
     * use the names rather than assume ordering.
     */
    public static final long CODE_68 = 3790073058L;
    public static final long CODE_69 = 3790073059L;
    public static final long CODE_70 = 3790073060L;
    public static final long CODE_71 = 3790073086L;
    public static final long CODE_72 = 3790073087L;
    public static final long CODE_73 = 3790072832L;
    public static final long CODE_74 = 3790072833L;
    public static final long CODE_75 = 3790072834L;
    public static final long CODE_76 = 3790072835L;
    public static final long CODE_77 = 3790072836L;
    public static final long CODE_78 = 3790073326L;
    public static final long CODE_79 = 3790073327L;
    public static final long CODE_80 = 3790073328L;
    public static final long CODE_81 = 3790073329L;
    public static final long CODE_82 = 3790073330L;
    public static final long CODE_83 = 3790073331L;
    public static final long CODE_84 = 3790073332L;
    public static final long CODE_85 = 3790073333L;
    public static final long CODE_86 = 3790073334L;
    public static final long CODE_87 = 3790073335L;
    public static final long CODE_88 = 3790073336L;
    public static final long CODE_89 = 3790073337L;
    public static final long CODE_90 = 3790073582L;
    public static final long CODE_91 = 3790073583L;
    public static final long CODE_92 = 3790073584L;
    public static final long CODE_93 = 3790073585L;
    public static final long CODE_94 = 3790073838L;
    public static final long CODE_95 = 3790073839L;
    public static final long CODE_96 = 3790073840L;
    public static final long CODE_97 = 3790073841L;
    public static final long CODE_98 = 3790074094L;
    public static final long CODE_99 = 3790074350L;
    public static final long CODE_100 = 3790074351L;
    public static final long CODE_101 = 3790074352L;
    public static final long CODE_102 = 3790074353L;
    public static final long CODE_103 = 3790074453L;
    public static final long CODE_104 = 3790074454L;
    /**
     * Filled once by the static initializer with five messages; indexes 0 to 4 are all used by the
     * validate methods.
     */
    private static final String[] strings;

    /**
     * Checks range only; unlike the two-argument overload it never looks at a cipher spec, and it
     * reports with strings[4], the same message validateLevel uses.
     */
    public static void validateMode(int mode) throws InvalidArgumentException {
        if (mode != MODE_OFF && mode != MODE_ON) {
            throw new InvalidArgumentException(strings[4]);
        }
    }

    /**
     * Gets its answer by calling validateMode and catching the exception, so it accepts exactly
     * the values that method accepts: 0 and 1.
     */
    public static boolean isValidMode(int mode) {
        try {
            validateMode(mode);
            return true;
        } catch (InvalidArgumentException e) {
            return false;
        }
    }

    public static void validateLevel(int level) throws InvalidArgumentException {
        // Bounds are inclusive: 1 and 9 pass, 0 and 10 throw; this range is fixed and unrelated to
        // LEVEL_MAX.
        if (level < 1 || level > 9) {
            throw new InvalidArgumentException(strings[4]);
        }
    }

    /**
     * Same pattern as isValidMode, turning the exception from validateLevel into false.
     */
    public static boolean isValidLevel(int level) {
        try {
            validateLevel(level);
            return true;
        } catch (InvalidArgumentException e) {
            return false;
        }
    }

    /**
     * The range check runs first with its own message, so an out-of-range mode such as 2 is
     * rejected before the cipher spec is looked at, even when that spec is null.
     */
    public static void validateMode(int mode, CipherSpec cspec) throws InvalidArgumentException {
        if (mode != MODE_OFF && mode != MODE_ON) {
            throw new InvalidArgumentException(strings[3]);
        }
        // With MODE_OFF the cipher spec is ignored and may be null.
        if (mode != MODE_OFF) {
            if (cspec == null) {
                throw new InvalidArgumentException(strings[2]);
            }
            // Mode is known to be MODE_ON here, so this requires cspec.getMode() to return 1; the
            // message places the requested mode between strings[0] and strings[1].
            if (cspec.getMode() != mode) {
                throw new InvalidArgumentException(strings[0] + mode + strings[1]);
            }
        }
    }

    /** A chunk size is at least 1 and at most LEVEL_MAX. */
    public static void validateChunkSize(int chunkSize) throws InvalidArgumentException {
        // Example: 65568 passes and 65569 throws; the message names both the rejected value and
        // the limit.
        if (chunkSize < 1 || chunkSize > LEVEL_MAX) {
            throw new InvalidArgumentException("Invalid chunk size " + chunkSize + ", expected 1 to " + LEVEL_MAX);
        }
    }

    /**
     * Same test as validateMode but returns false instead of throwing, so it needs no exception
     * handling and no message.
     */
    public static boolean isModeFlag(int mode) {
        if (mode == MODE_OFF || mode == MODE_ON) {
            return true;
        }
        return false;
    }

    // Decodes the XOR-obfuscated message strings.
    static {
        // Same scheme as the other initializers: each character is XOR-ed with a key chosen by
        // position modulo 5 (120, 51, 3, 106, then 29 at remainder 4), the result is interned and
        // stored in strs in order, and strings is assigned only after the fifth.
        final String[] strs = new String[5];
        int index = 0;
        int currentStr = -1;
        java.lang.String string = "";
        String decodedString = null;
        while (true) {
            currentStr++;
            final char[] c = string.toCharArray();
            final char[] cArr = c;
            final int i = c.length;
            int length = i;
            while (true) {
                int l = 29;
                if (length <= index) {
                    decodedString = new String(c).intern();
                    break;
                }
                switch (index % 5) {
                    case 0:
                        l = 120;
                        break;
                    case 1:
                        l = 51;
                        break;
                    case 2:
                        l = 3;
                        break;
                    case 3:
                        l = 106;
                        break;
                }
                cArr[index] = (char)(cArr[index] ^ l);
                final int n = index + 1;
                length = cArr.length;
                index = n;
            }
            switch (currentStr) {
                case 0: {
                    strs[0] = decodedString;
                    string = "";
                    index = 0;
                    continue;
                }
                case 1: {
                    strs[1] = decodedString;
                    string = "";
                    index = 0;
                    continue;
                }
                case 2: {
                    strs[2] = decodedString;
                    string = "";
                    index = 0;
                    continue;
                }
                case 3: {
                    strs[3] = decodedString;
                    string = "";
                    index = 0;
                    continue;
                }
                default: {
                    strs[4] = decodedString;
                    strings = strs;
                    break;
                }
            }
            break;
        }
    }
}
