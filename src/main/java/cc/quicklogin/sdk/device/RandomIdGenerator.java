/*
 * Builds a 16-character random id of digits and lowercase letters, with hyphens fixed at positions
 * 8 and 13. A shared Random picks each character's kind, and Math.random picks the character.
 */
package cc.quicklogin.sdk.device;

import java.util.Random;

public class RandomIdGenerator {

    private static final Random random = new Random();

    /**
     * 生成格式 xxxxxxxx-xxxx-xx 固定形式的随机id
     * x为随机生成的0-9或者a-z
     *
     * @return 随机id
     */
    public static String generateRandomId() {
        char[] uuidCharArray = new char[16];
        for (int i = 0; i < uuidCharArray.length; i++) {
            if (i == 8 || i == 13) {
                uuidCharArray[i] = '-';
                continue;
            }
            // A digit or a letter is equally likely, so each single digit has a 1/20 chance per
            // position and each letter 1/52.
            int type = random.nextInt(2);
            if (type == 0) {
                // 48 is '0' and 97 is 'a'. Math.random stays below 1.0, so the cast stays within
                // '0' to '9' and 'a' to 'z'.
                uuidCharArray[i] = (char) (48.0 + Math.random() * 10.0);
            } else if (type == 1) {
                uuidCharArray[i] = (char) (97.0 + Math.random() * 26.0);
            }
        }
        return new String(uuidCharArray);
    }

}
