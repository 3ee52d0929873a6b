// Stand-in for the Luban image compression library, written for this project.
package top.zibin.luban;

/**
 * Names the compressed file. It gets the source file's path and returns the file name (not a
 * path) to use inside the target folder.
 */
public interface OnRenameListener {
    String rename(String filePath);
}
