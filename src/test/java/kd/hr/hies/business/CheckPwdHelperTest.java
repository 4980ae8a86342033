/*
 * Tests CheckPwdHelper's static password checks for length bounds, mixed character classes, fixed
 * patterns, legal characters and Chinese detection, plus TaskInfoHelper.costTimeIgnoreMs
 * formatting. The tests share no state.
 */
package kd.hr.hies.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Password rules and the cost-time text. */
class CheckPwdHelperTest {

    @Test
    void lengthRangeNeedsDigitUpperAndLowerCase() {
        // abC1234 has 7 characters within 6 to 8 and has a digit, an upper-case and a lower-case
        // letter; without the capital it fails, and aB1 is too short.
        assertTrue(CheckPwdHelper.checkPwdRule("abC1234", 6, 8));
        assertFalse(CheckPwdHelper.checkPwdRule("abc1234", 6, 8));
        assertFalse(CheckPwdHelper.checkPwdRule("aB1", 6, 8));
        // With one bound of 6, a 6-character password passes and the same password with a seventh
        // character fails.
        assertTrue(CheckPwdHelper.checkPwdRule("aB3dEf", 6));
        assertFalse(CheckPwdHelper.checkPwdRule("aB3dEfg", 6));
    }

    @Test
    void wrongBoundsAreRejectedByTheAsserts() {
        // surefire runs with assertions enabled, as the asserts expect
        assertThrows(AssertionError.class, () -> CheckPwdHelper.checkPwdRule("aB3dEf", 8, 6));
        // A blank password also trips an assert rather than returning false.
        assertThrows(AssertionError.class, () -> CheckPwdHelper.checkPwdRule(" ", 6, 8));
    }

    @Test
    void fixedPatternsAndLegalText() {
        assertTrue(CheckPwdHelper.checkPwdRule("aB3dEf"));
        // The no-bound form rejects ! while the 6-character form accepts $ but rejects _.
        assertFalse(CheckPwdHelper.checkPwdRule("aB3dE!"));
        assertTrue(CheckPwdHelper.check6BitPwdRule("aB3$eF"));
        assertFalse(CheckPwdHelper.check6BitPwdRule("aB3_eF"));
        // Spaces and Chinese characters make a password illegal.
        assertTrue(CheckPwdHelper.checkPwdLegal("abc"));
        assertFalse(CheckPwdHelper.checkPwdLegal("a bc"));
        assertFalse(CheckPwdHelper.checkPwdLegal("密码"));
        assertTrue(CheckPwdHelper.isContainChinese("ab密"));
    }

    @Test
    void costTimeIgnoresMilliseconds() {
        // 1_000_125_999 minus 1_000_000_001 is 125_998 ms; dropping the milliseconds leaves 125 s,
        // which is 2 minutes 5 seconds.
        assertEquals("2分5秒", TaskInfoHelper.costTimeIgnoreMs(1_000_125_999L, 1_000_000_001L));
        // 998 ms has no whole second, so the text for less than one second is returned.
        assertEquals("少于1秒", TaskInfoHelper.costTimeIgnoreMs(1_000_000_999L, 1_000_000_001L));
        // 3_600_000 ms is 3600 s, shown as 60 minutes with no hour unit and no zero seconds part.
        assertEquals("60分", TaskInfoHelper.costTimeIgnoreMs(1_003_600_000L, 1_000_000_000L));
    }
}
