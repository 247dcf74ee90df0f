/*
 * Keeps one eagerly made instance, reached through getInstance, whose end flag only setEnd writes.
 */
package in.solrato.common;

/**
 * Process-wide flags shared between screens.
 */
public class CommonGlobalVariable {
	private static final CommonGlobalVariable instance = new CommonGlobalVariable();

	private boolean end;

	private CommonGlobalVariable() {
	}

	public static CommonGlobalVariable getInstance() {
		return instance;
	}

	public void setEnd(boolean end) {
		this.end = end;
	}
}
