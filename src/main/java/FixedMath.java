/**
 * Fixed-point helpers: multiplyFixed, and an integer square root built on sqrtTable, a 256-entry
 * table read from the resource "/sqrtt" when the class loads. sqrt picks a shift by the input's
 * magnitude so the table index stays below 256. It then scales the entry back up, refines it with
 * zero to two Newton steps, and lowers it by one if its square overshoots.
 */
public class FixedMath {
    private static final int[] sqrtTable = Settings.loadIntResource(256, "/sqrtt");

    /**
     * Each operand loses its low 8 bits before multiplying, so the product is divided by 65536
     * without overflowing first; for example 0x10000 times 0x30000 gives 0x100 * 0x300 = 0x30000.
     */
    public static final int multiplyFixed(int a, int b) {
        return (a >> 8) * (b >> 8);
    }

    // integer square root: table estimate refined by Newton steps
    public static final int sqrt(int value) {
        if (value >= 65536) {
            if (value >= 16777216) {
                int estimate;
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        estimate = sqrtTable[value >> 24] << 8;
                    } else {
                        estimate = sqrtTable[value >> 22] << 7;
                    }
                } else if (value >= 67108864) {
                    estimate = sqrtTable[value >> 20] << 6;
                } else {
                    estimate = sqrtTable[value >> 18] << 5;
                }
                // Each step computes (e + v/e + 1) / 2; inputs from 2^24 up get two steps, inputs
                // from 2^16 to 2^24 get one, and smaller inputs get none.
                estimate = (1 + estimate + value / estimate) >> 1;
                estimate = (1 + estimate + value / estimate) >> 1;
                if (estimate * estimate > value) {
                    estimate--;
                }
                return estimate;
            }
            int estimate;
            if (value >= 1048576) {
                if (value >= 4194304) {
                    estimate = sqrtTable[value >> 16] << 4;
                } else {
                    estimate = sqrtTable[value >> 14] << 3;
                }
            } else if (value >= 262144) {
                estimate = sqrtTable[value >> 12] << 2;
            } else {
                estimate = sqrtTable[value >> 10] << 1;
            }
            estimate = (1 + estimate + value / estimate) >> 1;
            if (estimate * estimate > value) {
                estimate--;
            }
            return estimate;
        } else if (value >= 256) {
            int estimate;
            if (value >= 4096) {
                if (value >= 16384) {
                    estimate = 1 + sqrtTable[value >> 8];
                } else {
                    estimate = 1 + (sqrtTable[value >> 6] >> 1);
                }
            } else if (value >= 1024) {
                estimate = 1 + (sqrtTable[value >> 4] >> 2);
            } else {
                estimate = 1 + (sqrtTable[value >> 2] >> 3);
            }
            if (estimate * estimate > value) {
                estimate--;
            }
            return estimate;
        } else if (value >= 0) {
            // Below 256 the entry is read directly and shifted right by 4; negative input returns
            // -1.
            return sqrtTable[value] >> 4;
        } else {
            return -1;
        }
    }
}
