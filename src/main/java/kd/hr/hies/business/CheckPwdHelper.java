/*
 * Checks password text against fixed rules: a whitespace and character-range check, and
 * composition checks. The composition checks need a digit, an upper-case letter and a lower-case
 * letter, either within a length range or in exactly six characters. A stricter six-character form
 * also needs a special character. All methods are static and keep no state, and the patterns are
 * compiled once and shared.
 */
package kd.hr.hies.business;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.constant.HIESConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 密码校验工具类
 */
@ExcludeFromJacocoGeneratedReport
public class CheckPwdHelper {
	/**
	 * 包含数字
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile(".*\\d+.*");
	/**
	 * 包含大写字母
	 */
	private static final Pattern UPPERCASE_PATTERN = Pattern.compile(".*[A-Z]+.*");
	/**
	 * 包含小写字母
	 */
	private static final Pattern LOWERCASE_PATTERN = Pattern.compile(".*[a-z]+.*");

	/**
	 * 6位, 只能由数字、大写、小写字母组成且三者都必须包含
	 */
	private static final Pattern COMPOSE_PWD_PATTERN = Pattern
			.compile("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])[a-zA-Z0-9]{6}$");

	/**
	 * 包含特殊字符(包含中文标点)
	 */
	private static final Pattern COMPOSE_PWD_PATTERN2 = Pattern
			.compile(".*[`~!@#$%^&*()_+=|{}\':;\',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]+.*");

	/**
	 * 6位, 必须同时包含数字、大写字母、小写字母和特殊字符
	 */
	public static final Pattern COMPOSE_PWD_PATTERN3 = Pattern.compile(
			"^(?![A-Za-z0-9]+$)(?![a-z0-9\\W]+$)(?![A-Za-z\\W]+$)(?![A-Z0-9\\W]+$)[a-zA-Z0-9\\W]{6}$");

	private CheckPwdHelper() {
	}

	/**
	 * Rejects whitespace inside or around the text. Splitting on whitespace runs gives more than
	 * one part for inner or leading spaces, and the trim comparison catches trailing ones, which
	 * split drops. pwd must not be null.
	 */
	public static boolean checkPwdLegal(String pwd) {
		String pattern = "\\s+";
		String[] split = pwd.split(pattern);
		if (split.length <= 1 && pwd.equals(pwd.trim())) {
			// Pattern.matches needs the whole string to match, so the result is false only when
			// every character lies above 0xFF; "ab中" passes, and an empty string returns true.
			pattern = "[^\\x00-\\xff]+";
			return !Pattern.matches(pattern, pwd);
		}
		return false;
	}

	/**
	 * 必须包含数字、大写字母、小写字母
	 */
	private static final Set<Pattern> SIMPLE_PATTERNS = Sets.newHashSet(CheckPwdHelper.NUMBER_PATTERN,
			CheckPwdHelper.UPPERCASE_PATTERN, CheckPwdHelper.LOWERCASE_PATTERN);

	/**
	 * 校验密码规则
	 *
	 * @param pwd    密码
	 * @param fixLen 固定长度
	 * @return 校验结果
	 */
	public static boolean checkPwdRule(String pwd, int fixLen) {
		return checkPwdRule(pwd, fixLen, fixLen);
	}

	/**
	 * 校验密码规则
	 *
	 * @param pwd    密码
	 * @param minLen 最小长度, 最小长度必须大于1
	 * @param maxLen 最大长度, 最大长度必须大于1且最大长度大于等于最小长度
	 * @return 校验结果
	 */
	@SuppressWarnings("AlibabaAvoidComplexCondition")
	public static boolean checkPwdRule(String pwd, int minLen, int maxLen) {
		// These asserts run only with assertions enabled; otherwise a blank pwd or inverted bounds
		// go on unchecked.
		assert StringUtils.isNotBlank(pwd) : "pwd cannot be empty";
		assert minLen >= 1 : "minLen must be greater than 1";
		assert maxLen >= 1 : "maxLen must be greater than 1";
		assert maxLen >= minLen : "maxLen must not be less than minLen";

		int textLen = pwd.length();

		// 校验长度
		boolean checkLenCond;
		if (minLen == maxLen) {
			checkLenCond = textLen == minLen;
		} else {
			checkLenCond = textLen >= minLen && textLen <= maxLen;
		}

		// 校验字符复杂度
		if (checkLenCond) {
			int matchCount = 0;
			// Each of the three patterns must match somewhere in pwd; e.g. "Ab1xyz" with bounds
			// 6..8 passes the length test and matches digit, upper and lower, so 3 equals the set
			// size and the result is true.
			for (Pattern pattern : SIMPLE_PATTERNS) {
				// 只要匹配成功就加一
				if (pattern.matcher(pwd).matches()) {
					matchCount++;
				}
			}
			// 所有条件必须成功
			return matchCount == SIMPLE_PATTERNS.size();
		}
		return false;
	}

	public static boolean checkPwdRule(String pwd) {
		// 校验字符复杂度
		return COMPOSE_PWD_PATTERN.matcher(pwd).matches();
	}

	/**
	 * 6位密码, 包含数字、大写、小写字母和特殊字符
	 */
	public static boolean check6BitPwdRule(String pwd) {
		// Takes six characters from letters, digits and non-word characters; the four negative
		// lookaheads reject text built from only three of the four classes, so "Ab1!xy" passes and
		// "Ab1xyz" fails.
		return COMPOSE_PWD_PATTERN3.matcher(pwd).matches();
	}

	/**
	 * 是否包含中文字符
	 */
	public static boolean isContainChinese(String pwd) {
		Pattern p = HIESConstant.CHINESE_PATTERN;
		Matcher m = p.matcher(pwd);
		// find() succeeds on a matching part anywhere in pwd, unlike matches(), which needs the
		// whole text.
		return m.find();
	}
}
