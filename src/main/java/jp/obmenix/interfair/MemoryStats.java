/*
 * Copies JVM heap figures into static fields when update runs; log and getFreeRatio read the last
 * copy and see zeros until update has run.
 */
package jp.obmenix.interfair;

public class MemoryStats {

	private static long maxMemory;
	private static long totalMemory;
	private static long freeMemory;
	private static long usedMemory;
	private static float usedRatio;
	private static float freeRatio;

	public static void update() {
		maxMemory = Runtime.getRuntime().maxMemory();
		totalMemory = Runtime.getRuntime().totalMemory();
		freeMemory = Runtime.getRuntime().freeMemory();

		// ヒープに割り当てられたメモリの現在のサイズ - ヒープで有効な残りのメモリ容量 = 使用されたメモリ
		usedMemory = (totalMemory - freeMemory);
		// Ratios are taken against maxMemory, so heap not yet claimed counts as free: max 256M,
		// total 64M and free 16M give used 48M, 18.75% used and 81.25% free.
		usedRatio = (float) usedMemory / (float) maxMemory;
		freeRatio = 1.0f - usedRatio;
	}

	public static void log() {
		float MBSize = 1024 * 1024;
		Logger.log("VM:Max=%.2fM Total=%.2fM Free=%.2fM Used=%.2fM (%.1f%% used, %.1f%% free)",
				maxMemory / MBSize, totalMemory / MBSize,
				freeMemory / MBSize, usedMemory / MBSize,
				usedRatio * 100, freeRatio * 100);
	}

	public static float getFreeRatio() {
		return freeRatio;
	}

	public static void collectGarbage() {
		Logger.log( "Start GC..." );
		Runtime.getRuntime().gc();
	}
}
