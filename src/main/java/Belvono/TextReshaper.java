/*
 * Rewrites a run of byte codes in place, giving each code the form that matches its links to the
 * codes on either side. reshape walks from the first code to the one before the last. For each
 * position it checks whether the previous code links forward and whether the next code accepts a
 * link, then applies one of three lookup tables: both links, only a link to the next code, or only
 * a link from the previous one. The last code has no follower, so after the loop it gets only the
 * previous-link table.
 */
package Belvono;

public final class TextReshaper {

    /**
     * Refers to the caller's array, not a copy, so shiftForm rewrites the caller's data by index.
     */
    private byte[] buffer = null;

    /**
     * Codes after which no link continues: when the code just handled is in this set, the next
     * code is treated as having no linked predecessor. The set holds both some codes and the
     * values they are rewritten to, such as 10 and 11, because the test runs on the already
     * rewritten code.
     */
    private static boolean isSpecialByte(byte value) {
        byte[] special = new byte[]{
                34, 0, 1, 10, 11, 59, 60, 12, 
                13, 61, 62, 63, 64, 26, 27, 115
        };

        for (byte i = 0; i < special.length; ++i) {
            if (special[i] == value) {
                return true;
            }
        }

        return false;
    }


    /**
     * When the next code is 115, the current code is shaped as if nothing follows it. 115 is also
     * in the special set, so it breaks links on both sides.
     */
    private static boolean isExcludedByte(byte value) {
        byte[] excluded = new byte[]{115};

        for (byte i = 0; i < excluded.length; ++i) {
            if (excluded[i] == value) {
                return true;
            }
        }

        return false;
    }


    /**
     * Table for a code linked only from the previous code; codes not listed keep their value.
     * reshape also uses it for the last code.
     */
    private void shiftForm(int index) {
        switch (buffer[index]) {
            case 0:
                buffer[index] = 1;
                break;
            case 4:
                buffer[index] = 41;
                break;
            case 7:
                buffer[index] = 46;
                break;
            case 10:
                buffer[index] = 11;
                break;
            case 12:
                buffer[index] = 13;
                break;
            case 20:
                buffer[index] = 111;
                break;
            case 23:
                buffer[index] = 112;
                break;
            case 26:
                buffer[index] = 27;
                break;
            case 28:
                buffer[index] = 113;
                break;
            case 30:
                buffer[index] = 31;
                break;
            case 35:
                buffer[index] = 36;
                break;
            case 38:
                buffer[index] = 39;
                break;
            case 42:
                buffer[index] = 43;
                break;
            case 48:
                buffer[index] = 49;
                break;
            case 52:
                buffer[index] = 53;
                break;
            case 56:
                buffer[index] = 57;
                break;
            case 59:
                buffer[index] = 60;
                break;
            case 61:
                buffer[index] = 62;
                break;
            case 63:
                buffer[index] = 64;
                break;
            case 65:
                buffer[index] = 14;
                break;
            case 67:
                buffer[index] = 16;
                break;
            case 70:
                buffer[index] = 71;
                break;
            case 74:
                buffer[index] = 75;
                break;
            case 78:
                buffer[index] = 79;
                break;
            case 82:
                buffer[index] = 83;
                break;
            case 85:
                buffer[index] = 86;
                break;
            case 89:
                buffer[index] = 90;
                break;
            case 93:
                buffer[index] = 94;
                break;
            case 96:
                buffer[index] = 97;
                break;
            case 100:
                buffer[index] = 101;
                break;
            case 104:
                buffer[index] = 105;
                break;
            case 108:
                buffer[index] = 109;
        }
    }


    // Rewrites each code in place with a form chosen by whether its neighbours connect to it.
    public final void reshape(byte[] src, int len) {
        // last is the index of the code just handled, prev whether it links forward, and curr
        // whether the following code accepts a link. prev starts false because the first code has
        // nothing before it.
        int last = 0;
        boolean prev = false;
        boolean curr = true;

        // Zero or one code has no neighbour to link with, so the array is left as it is.
        if (len <= 1) {
            return;
        }

        buffer = src;
        int i = 0;
        int j = 1;

        // Codes at 0x77 and above, and negative bytes, never take part in a link; the loop applies
        // the same test to every later pair.
        if (buffer[j] >= 0x77 || buffer[j] < 0 || isExcludedByte(buffer[j])) {
            curr = false;
        }

        // For codes 20, 23, 28 with len 3: at index 0 only the next link holds, so 20 becomes 21.
        // At index 1 both hold, so 23 becomes 25. The loop ends with i = 2, and since 25 is not
        // special, shiftForm turns 28 into 113.
        while (i < len - 1) {
            byte shape = 0;

            // With neither link the code keeps its value.
            if (prev || curr) {
                if (prev && curr) {
                    int k = i;
                    shape = buffer[k];

                    switch (buffer[k]) {
                        case 0:
                            shape = 1;
                            break;

                        case 4:
                            shape = 6;
                            break;

                        case 7:
                            shape = 47;
                            break;

                        case 10:
                            shape = 11;
                            break;

                        case 12:
                            shape = 13;
                            break;

                        case 20:
                            shape = 22;
                            break;

                        case 23:
                            shape = 25;
                            break;

                        case 26:
                            shape = 27;
                            break;

                        case 28:
                            shape = 114;
                            break;

                        case 30:
                            shape = 33;
                            break;

                        case 35:
                            shape = 37;
                            break;

                        case 38:
                            shape = 40;
                            break;

                        case 42:
                            shape = 45;
                            break;

                        case 48:
                            shape = 51;
                            break;

                        case 52:
                            shape = 55;
                            break;

                        case 56:
                            shape = 58;
                            break;

                        case 59:
                            shape = 60;
                            break;

                        case 61:
                            shape = 62;
                            break;

                        case 63:
                            shape = 64;
                            break;

                        case 65:
                            shape = 66;
                            break;

                        case 67:
                            shape = 69;
                            break;

                        case 70:
                            shape = 73;
                            break;

                        case 74:
                            shape = 77;
                            break;

                        case 78:
                            shape = 81;
                            break;

                        case 82:
                            shape = 17;
                            break;

                        case 85:
                            shape = 88;
                            break;

                        case 89:
                            shape = 92;
                            break;

                        case 93:
                            shape = 95;
                            break;

                        case 96:
                            shape = 99;
                            break;

                        case 100:
                            shape = 103;
                            break;

                        case 104:
                            shape = 107;
                            break;

                        case 108:
                            shape = 110;
                            break;

                        case 116:
                            shape = 118;
                    }

                    buffer[k] = shape;

                } else if (!prev && curr) {
                    // Only the next code links, so this table applies; codes not listed keep their
                    // value.
                    int k = i;
                    shape = buffer[k];
                    switch (buffer[k]) {
                        case 4:
                            shape = 5;
                            break;

                        case 7:
                            shape = 8;
                            break;

                        case 20:
                            shape = 21;
                            break;

                        case 23:
                            shape = 24;
                            break;

                        case 28:
                            shape = 29;
                            break;

                        case 30:
                            shape = 32;
                            break;

                        case 35:
                            shape = 2;
                            break;

                        case 38:
                            shape = 3;
                            break;

                        case 42:
                            shape = 44;
                            break;

                        case 48:
                            shape = 50;
                            break;

                        case 52:
                            shape = 54;
                            break;

                        case 56:
                            shape = 9;
                            break;

                        case 65:
                            shape = 15;
                            break;

                        case 67:
                            shape = 68;
                            break;

                        case 70:
                            shape = 72;
                            break;

                        case 74:
                            shape = 76;
                            break;

                        case 78:
                            shape = 80;
                            break;

                        case 82:
                            shape = 84;
                            break;

                        case 85:
                            shape = 87;
                            break;

                        case 89:
                            shape = 91;
                            break;

                        case 93:
                            shape = 18;
                            break;

                        case 96:
                            shape = 98;
                            break;

                        case 100:
                            shape = 102;
                            break;

                        case 104:
                            shape = 106;
                            break;

                        case 108:
                            shape = 19;
                            break;

                        case 116:
                            shape = 117;
                    }

                    buffer[k] = shape;

                } else if (prev && !curr) {
                    // Only the previous code links, so shiftForm supplies the form.
                    shiftForm(i);
                }
            }

            // i = j++ moves to the next code and advances the look-ahead, keeping j one past i.
            last = i;
            i = j++;
            prev = true;
            curr = true;

            // This reads buffer[last] after it was rewritten above, which is why the special set
            // lists rewritten values.
            if (buffer[last] >= 0x77 || buffer[last] < 0 || isSpecialByte(buffer[last])) {
                prev = false;
            }

            if (buffer[j] >= 0x77 || buffer[j] < 0 || isExcludedByte(buffer[j])) {
                curr = false;
            }
        }

        // After the loop i is len - 1, the last code. Only the link from the code before it is
        // checked, since nothing follows.
        prev = false;

        if (buffer[last] < 0x77 && buffer[last] >= 0 && !isSpecialByte(buffer[last])) {
            prev = true;
        }

        if (prev) {
            shiftForm(i);
        }
    }
}
