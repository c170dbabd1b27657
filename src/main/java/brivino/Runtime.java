package brivino;

public class Runtime {
    /**
     * Single shared instance, created at class load and returned by every getRuntime call.
     */
    private static Runtime currentRuntime = new Runtime();
    private static final long TOTAL_MEMORY = 2000000L;

	public static Runtime getRuntime() {
		return currentRuntime;
	}
    
	/**
	 * Always reports the fixed constant, not a measured JVM memory figure.
	 */
	public long totalMemory() {
		return TOTAL_MEMORY;
	}
}
