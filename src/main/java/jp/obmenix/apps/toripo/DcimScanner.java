/*
 * Picks where captures are saved under a DCIM folder. scanDcim looks for a writable numbered TRIPO
 * folder with free file numbers, or else creates the next numbered one, and sets dcfReady
 * accordingly. nextTarget then hands out TRPO####.png names in that folder one by one, and rescans
 * when a name is taken, the folder is not writable, or the numbers pass 9999. prepareAndCheck must
 * run first, because nextTarget returns null while dcfReady is false.
 */
package jp.obmenix.apps.toripo;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;

import jp.obmenix.interfair.Logger;

// 1. DCIM ディレクトリをスキャン
//    dcfReady を解除
//    /^([0-9]{3})(.*)$/ にマッチするものを DCF 名のフォルダとする。
// 2. フォルダ名の末尾が TRIPO の場合、ファイル名をパターンとマッチさせ一番大きいナンバーを検索
//    9999 になっていなければ、その次のナンバーを使う。
// 3. 使えるフォルダが無い場合は、最も大きいフォルダ番号（最低 100）の次の番号で TRIPO フォルダの作成を試みる。
//    999 になってしまっている場合は作らない。
// 4. 作成できたら dcfReady セット
class DcimScanner {
    private String dcimPath;
    /**
     * Together these two fields name the next file: folder <folderNumber>TRIPO and file
     * TRPO<fileNumber>.png, both zero-padded.
     */
    private int folderNumber;
    private int fileNumber;
    private boolean dcfReady;
    private PatternFileFilter dcimFilter;
    private PatternFileFilter dcfFilter;

    public DcimScanner(String directory) {
        dcimPath = directory;
        folderNumber = 100;
        fileNumber = 1;
        dcfReady = false;
        dcimFilter = new PatternFileFilter("^([0-9]{3})(.*)$");
        // Group 2 is the four digits just before the extension; the filter ignores case, so .PNG
        // also counts.
        dcfFilter = new PatternFileFilter("^(.+)([0-9]{4})\\.(jpg|png)$");
    }

    /**
     * Returns the next free file number, or 0 when 9999 is taken or the entry can't be listed. An
     * empty folder gives 1; a highest file of TRPO0042.png gives 43.
     */
    private int scanDcfNumber(File dcimDir) {
        Logger.log("scanDCF start, %s", dcimDir.getAbsolutePath());
        int maxNum = 0;
        File[] items = dcimDir.listFiles(dcfFilter);
        // A plain file or an unreadable folder has no listing.
        if (items == null)
            return 0;
        for (File item : items) {
            Matcher m = dcfFilter.getPattern().matcher(item.getName());
            if (m.matches()) {
                int num = Integer.parseInt(m.group(2));
                maxNum = Math.max(maxNum, num);
            }
        }
        return (maxNum < 9999) ? maxNum + 1 : 0;
    }

    private void scanDcim() {
        Logger.log("*** Start to scan DCIM...");
        dcfReady = false;
        File dcimDir = new File(dcimPath);
        File[] items = dcimDir.listFiles(dcimFilter);
        if (items == null) {
            Logger.log("--- DCIM Scan failed.");
            return;
        }
        // Sorting by name puts the three-digit prefixes in numeric order, so the lowest-numbered
        // usable TRIPO folder is the one chosen.
        Arrays.sort(items, new FileNameComparator());

        Logger.log("*** Scanned %d entries", items.length);
        int number;
        int maxNumber = 100;
        for (File entry : items) {
            Matcher m = dcimFilter.getPattern().matcher(entry.getName());
            if (m.matches()) {
                number = Integer.parseInt(m.group(1));
                maxNumber = Math.max(maxNumber, number);
                // The listing filter ignores case, but this test is exact: only three digits
                // followed by upper-case TRIPO are reused. Other matches only raise maxNumber.
                if (m.group(2).equals("TRIPO")) {
                    // 内部ファイルのナンバーを取得する。
                    int candidate = scanDcfNumber(entry);
                    // A folder that nextTarget can't write into is passed over, or the rescan
                    // would pick it again.
                    if (candidate != 0 && new OutputTarget().setDirectory(entry.getPath()).isDirectoryWritable()) {
                        Logger.log("*** DCF Ready! %d %d", folderNumber, fileNumber);
                        // 既存。使ってよい。
                        folderNumber = number;
                        fileNumber = candidate;
                        dcfReady = true;
                        return; // 終了
                    }
                }
            }
        }
        // 自前フォルダの系列が見つからなかったとか、ファイルナンバーが尽きたとかの場合は新しくフォルダを作る
        if (maxNumber < 999) {
            // Example: folders 100ANDRO and a full 105TRIPO give maxNumber 105, so 106TRIPO is
            // tried; with no numbered folders at all, 101TRIPO is tried.
            folderNumber = maxNumber + 1;
            fileNumber = 1;
            // ~/folderNumber/TRIPO を作ってみる。
            String newDir = dcimDir.getAbsolutePath() +
                    String.format(Locale.getDefault(), "/%03d%s", folderNumber, "TRIPO");
            File dir = new File(newDir);
            // If the folder already exists, dcfReady stays false, so nextTarget returns null until
            // a later scan finds a usable folder.
            if (!dir.exists()) {
                boolean result = true;
                // Each step is ANDed in, so any failed call leaves dcfReady false.
                result &= dir.mkdir();
                result &= dir.setReadable(true);
                result &= dir.setWritable(true);
                dcfReady = result;
            }
        }
    }

    public boolean isReady() {
        return dcfReady;
    }

    public boolean prepareAndCheck() {
        scanDcim();
        return isReady();
    }

    public OutputTarget nextTarget() {
        if (!dcfReady)
            return null;
        OutputTarget target = new OutputTarget();
        target.setDirectory(String.format(
                Locale.getDefault(), "%s/%03d%s", dcimPath, folderNumber, "TRIPO"));
        target.fileName = String.format(
                Locale.getDefault(), "%s%04d.png", "TRPO", fileNumber);

        // isNewFileWritable also creates the folder if it is missing, and it fails when the file
        // already exists.
        if (target.isNewFileWritable()) {
            fileNumber++; // ここで増やす。
            // Example: handing out TRPO9999.png raises fileNumber to 10000. The folder then counts
            // as full, and the rescan picks or creates another folder.
            if (fileNumber > 9999) {
                scanDcim(); // 再度スキャンする
            }
            return target;
        } else {
            // ファイルが既にあったり、新規での書き込みができなかったりとかする場合は
            // 再度スキャンをかける。
            scanDcim();
            // Retries after the rescan; if the rescan leaves dcfReady false, this call returns
            // null.
            return nextTarget();
        }
    }

}
