/*
 * Receives upload progress; ProgressOutputStream passes a percentage from 0 to 100.
 */
package arki.freddy.myanmartalkrevolution.utility.c;

public interface ProgressListener {
    void onProgress(float percentage);
}
