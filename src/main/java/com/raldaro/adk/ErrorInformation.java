package com.raldaro.adk;

import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.i18n.LocaleManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * clone() is shallow: the copy shares the errorMessages array and the cause chain with the
 * original.
 */
public class ErrorInformation implements Cloneable, Serializable {
  /**
   * Joins an error's first message to its cause's first message in the full error text.
   */
  public static final String CAUSE_DELIMITER = ":- \n";
  /**
   * Matches placeholders such as {0}, {12}; the digits are captured in group 1.
   */
  private static final Pattern FIELD_PATTERN = Pattern.compile("\\{(\\d+)\\}");

  /**
   * the exit status from the plugin that supplied this error information
   */
  private ExitStatus exitStatus = ExitStatus.EXECUTION_UNDEFINED;

  /**
   * error code associated with this exception
   */
  private int errorCode 						= 0;
  
  /**
   * True if the error code has been set programmatically
   */
  private boolean codeSet 						= false;

  /**
   * detailed description of the error
   */
  private String[] errorMessages 			= new String[0];

  /**
   * the full error text constructed from this ErrorInformation and any and all causes of that cause. Kept as a private which will be constructed on demand
   */
  private String[] fullErrorText;

  /**
   * chained cause
   */
  private ErrorInformation cause;
  /**
   * Set only in setCause(), from the cause's depth at that moment. It is not updated if the
   * cause's own chain changes later.
   */
  private int causeDepth = 0;

  public ErrorInformation(ExitStatus pExitStatus, int code, String... messages) {
    setExitStatus(pExitStatus);
    setErrorCode(code);
    if (messages != null)
      addMessages(messages);
  }

  public ErrorInformation(ExitStatus pExitStatus, String... messages) {
    this(pExitStatus, 0, messages);
  }

  public ErrorInformation() {

  }

  public boolean isSet() {
    // True for a non-zero code, at least one message, or any cause in the chain that is itself
    // set.
    return errorCode != 0 ||
    		errorMessages != null && errorMessages.length > 0 ||
    		cause != null && cause.isSet();
  }

  public void clear () {
    setExitStatus(ExitStatus.EXECUTION_UNDEFINED);
    setErrorCode(0);
    if (errorMessages.length > 0)     // only replace the array when it is not already empty
      errorMessages = new String[0];
    cause = null;
    causeDepth = 0;
    fullErrorText = null;
  }

  public int getErrorCode() {
  	// Precedence: an explicitly set code, then the exit status value, then 0.
  	// getErrorCodeAsString() uses the raw field and skips this fallback.
  	if (codeSet) {
  		return errorCode;
  	} else if (exitStatus != null && exitStatus != ExitStatus.EXECUTION_UNDEFINED) {
  		return exitStatus.getExitValue();
  	} else {
  		return 0;
  	}
  }
  
  public String getErrorCodeAsString() {
    return Integer.toString(errorCode);
  }

  public String[] getErrorText() {
    return errorMessages;
  }

  public ErrorInformation getCause() {
    return cause;
  }

  public void setErrorCode(int eCode) {
  	errorCode = eCode;
  	// Zero means "not set", so setErrorCode(0) brings back the exit status fallback in
  	// getErrorCode().
  	if (eCode == 0) {
  		codeSet = false;
  	} else {
  		codeSet = true;
  	}
  }
  
  public void setExitStatus(final ExitStatus exitStatus) {
    this.exitStatus = exitStatus;
  }

  /**
   * Appends to the existing messages rather than replacing them, and drops the cached full text.
   */
  public void setErrorText(String... msg) {
    if (msg != null)
      addMessages(msg);
    fullErrorText = null;
  }

  public void setErrorText(String msg) {
    if (msg != null)
      addMessage(msg);
    fullErrorText = null;
  }

  public void setCause(ErrorInformation em) {
    cause = em;
    // Depth counts the links below this one: a cause with no cause of its own gives depth 1.
    causeDepth = cause == null ? 0 : cause.causeDepth + 1;
    fullErrorText = null;
  }
  
  public boolean isErrorCodeSet() {
  	return codeSet;
  }

  public int getCauseDepth() {
    return causeDepth;
  }

  public ExitStatus getExitStatus() {
    return exitStatus;
  }

  public String toLocalizedString(final String locale, final boolean includeCause) {
		String[] messages = errorMessages;
		final StringBuilder errorMessage = new StringBuilder(300);
		if (messages != null && messages.length > 0) {
			errorMessage.append(I18n.toLocalizedString(LocaleManager.getLocale(locale), messages));
		}
		if (includeCause && cause != null && cause.errorMessages != null) {
			errorMessage.append(" This was caused by:\n");
			errorMessage.append(cause.toLocalizedString(locale, includeCause));
		}
		return errorMessage.toString();
	}
  
  @Override
  public String toString() {
		final StringBuilder sb = new StringBuilder(128);
		sb.append("ErrorInformation[code=" + errorCode);
		if (errorMessages != null) {
	    sb.append(",fullErrorMsg=[").append(Strings.toString(getFullErrorText()));
	    sb.append("]");
    }
    sb.append("]");
		return sb.toString();
	}

	@Override
	public ErrorInformation clone() {
		try {
			return (ErrorInformation)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Error in ErrorInformation.clone()", e);
		}
	}

  /**
   * Built lazily and cached. setErrorText, setCause and clear reset the cache so it is rebuilt.
   */
  public String[] getFullErrorText() {
    if (fullErrorText == null)
      buildFullErrorText();
    return fullErrorText;
  }
	
	private void addMessage(String message) {
		errorMessages = Arrays.copyOf(errorMessages, errorMessages.length + 1);
		// Each message has package-qualified exception names stripped. A null message stays null.
		errorMessages[errorMessages.length - 1] = ADKException.getUserFriendlyMessage(message);
	}

	private void addMessages(String[] messages) {
		int indexToAddAt = errorMessages.length;
		errorMessages = Arrays.copyOf(errorMessages, errorMessages.length + messages.length);
		for (String message : messages) {
			errorMessages[indexToAddAt++] = ADKException.getUserFriendlyMessage(message);
		}
	}

  private void buildFullErrorText() {
    // LOGIC: in the simple case where error messages are null or empty and cause is null - the result is null
    String[] result = errorMessages != null ? errorMessages : null;
    ErrorInformation current = this;
    ErrorInformation nextCause = cause;

    while (nextCause != null) {
      // Cause text is skipped when the current messages already end with it, which avoids
      // repeating the same text down the chain.
      if (!Strings.endsWith(current.errorMessages, nextCause.errorMessages))
        result = joinErrorText(result, nextCause.getErrorText());
      current = nextCause;
      nextCause = current.cause;
    }

    fullErrorText = result;
  }

  /**
   * Appends the first message of text2 (the cause text) to the first message of text1, separated by {@link #CAUSE_DELIMITER}. The {n} fields in text2 are renumbered so
   * that they follow the fields of text1; the remaining items of both arrays are copied after the joined message.
   *
   * @param text1 this error text -- will not be revised
   * @param text2 the cause's error text -- its {n} fields are shifted by the count of the extra items in text1
   * @return newly-constructed text
   */
  private static String[] joinErrorText(String[] text1, String[] text2) {
    if (text1 == null || text1.length == 0)
      return text2;
    if (text2 == null || text2.length == 0)
      return text1;


    // The two first messages merge into one. Example: ["Load {0} failed", "a.txt"] joined with
    // ["Read {0}", "disk"] gives ["Load {0} failed:- \nRead {1}", "a.txt", "disk"].
    final String[] result = new String[text1.length + text2.length - 1];

    final StringBuilder changedText2 = new StringBuilder(text2[0]);           // this string is the error text from the cause
    incrementMessageFields(changedText2, text1.length - 1);                   // convert field numbers in text2 to align with the numbers now in text1
    result[0] = text1[0] + CAUSE_DELIMITER + changedText2.toString();

    // copy the messages following the first message
    System.arraycopy(text1, 1, result, 1, text1.length - 1);
    System.arraycopy(text2, 1, result, text1.length, text2.length - 1);

    return result;
  }

  private static void incrementMessageFields(StringBuilder msg, int offset) {
    // renumber each {n} field in place, re-scanning after every replacement
    Matcher matcher = FIELD_PATTERN.matcher(msg);
    // Scanning resumes one character after each replaced field's '{'. A number that grows in
    // length, such as {9} becoming {10}, therefore does not shift the next match.
    for (int ndx = 0; matcher.find(ndx); ndx++) {
      int field = Integer.parseInt(matcher.group(1));
      ndx = matcher.start();
      msg.replace(ndx + 1, matcher.end() - 1, Integer.toString(field + offset));
      // The StringBuilder has changed, so the matcher must be reset before it is used again.
      matcher.reset(msg);
    }
  }

  public void copyFrom(ErrorInformation other) {
    clear();
    exitStatus = other.exitStatus;
    errorCode  = other.errorCode;
    codeSet    = other.codeSet;
    // The message array is copied, but the cause is shared with other, and other must be non-null.
    errorMessages = other.errorMessages.clone();
    cause = other.cause;
  }

}
