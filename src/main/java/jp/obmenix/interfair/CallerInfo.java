/*
 * Finds the first stack frame outside Logger and CallerInfo, which is the code that asked to log,
 * and copies its file, method and line; with no such frame, the empty defaults remain.
 */
package jp.obmenix.interfair;

class CallerInfo {
	public String fileName = "";
	public String methodName = "";
	public int    lineNumber = 0;

	public CallerInfo() {
		Throwable t = new Throwable();
		StackTraceElement[] elements = t.getStackTrace();

		String loggerName = Logger.class.getName();
		String clazzName  = CallerInfo.class.getName();

		for (StackTraceElement element : elements) {
			if (!element.getClassName().equals(loggerName) &&
					!element.getClassName().equals(clazzName)) {
				fileName = element.getFileName();
				methodName = element.getMethodName();
				lineNumber = element.getLineNumber();
				break;
			}
		}
	}
}
