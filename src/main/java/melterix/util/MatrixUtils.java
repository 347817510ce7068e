/*
 * Converts integer points forward and back through a matrix using only its scale and translation
 * entries, ignoring skew, and truncates results toward zero.
 */
package melterix.util;

import android.graphics.Matrix;

public class MatrixUtils {

  private static float[] getMatrixValues(Matrix matrix) {
    float[] values = new float[9];
    matrix.getValues(values);
    return values;
  }

  public static int[] mapPoint(int[] clickPos, Matrix m) {
    // Apply the matrix's scale and translation to the point
    int[] mappedPos = new int[2];
    float[] values = getMatrixValues(m);
    mappedPos[0] = (int) (clickPos[0] * values[0] + values[2]); // x
    mappedPos[1] = (int) (clickPos[1] * values[4] + values[5]); // y

    return mappedPos;

  }

  /**
   * Inverse of mapPoint: with scale 2 and translation 10, mapPoint sends x 5 to 20 and this sends
   * 20 back to 5.
   */
  public static int[] unmapPoint(int[] clickPos, Matrix m) {
    int[] mappedPos = new int[2];
    float[] values = getMatrixValues(m);
    mappedPos[0] = (int) ((clickPos[0] - values[2]) / values[0]); // x
    mappedPos[1] = (int) ((clickPos[1] - values[5]) / values[4]); // y

    return mappedPos;
  }
}
