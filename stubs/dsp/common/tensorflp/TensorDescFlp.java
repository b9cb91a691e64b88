// Stand-in for the outside DSP common library: how a tensor of the logic model lies in memory: its
// shape, quantisation (bits, max magnitudes "ml" along mlAxis, sign), axis order, SIMD axis, pads
// and its dynamic and static memory.
package dsp.common.tensorflp;

import dsp.common.enums.TensorLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TensorDescFlp {
    private final List<Integer> shape;
    private List<Double> ml;
    private int nBits;
    private final String tensorId;
    private final int mlAxis;
    private final int dynamicMemAddr;
    private final int dynamicMemSize;
    private final int staticMemAddr;
    private final int staticMemSize;
    private final String name;
    private final boolean unsigned;
    private final List<?> semantics;
    private final boolean constFlag;
    /** Per memory position, the dimension stored there (outermost first). */
    private final List<Integer> axisList;
    private final int simdAxis;
    private final List<Integer> prePad;
    private final List<Integer> postPad;
    private final TensorLayout tensorLayout;
    private List<Integer> recurrentValues;

    public TensorDescFlp(List<Integer> shape, List<Double> ml, int nBits, String tensorId, int mlAxis, int dynamicMemAddr,
                         int dynamicMemSize, int staticMemAddr, int staticMemSize, String name, boolean unsigned,
                         List<?> semantics, boolean constFlag, List<Integer> axisList, int simdAxis, List<Integer> prePad,
                         List<Integer> postPad, TensorLayout tensorLayout) {
        this.shape = new ArrayList<>(shape);
        this.ml = ml;
        this.nBits = nBits;
        this.tensorId = tensorId;
        this.mlAxis = mlAxis;
        this.dynamicMemAddr = dynamicMemAddr;
        this.dynamicMemSize = dynamicMemSize;
        this.staticMemAddr = staticMemAddr;
        this.staticMemSize = staticMemSize;
        this.name = name;
        this.unsigned = unsigned;
        this.semantics = new ArrayList<>(semantics);
        this.constFlag = constFlag;
        this.axisList = axisList;
        this.simdAxis = simdAxis;
        this.prePad = prePad;
        this.postPad = postPad;
        this.tensorLayout = tensorLayout;
    }

    public List<Integer> getShape() { return shape; }
    public List<Double> getMl() { return ml; }
    public void setMl(List<Double> ml) { this.ml = ml; }
    public int getNBits() { return nBits; }
    public void setNBits(int nBits) { this.nBits = nBits; }
    public String getTensorId() { return tensorId; }
    public boolean getUnsigned() { return unsigned; }
    public boolean getConstFlag() { return constFlag; }
    public List<Integer> getAxisList() { return axisList; }
    public int getSimdAxis() { return simdAxis; }
    public List<Integer> getPrePad() { return prePad; }
    public List<Integer> getPostPad() { return postPad; }
    public TensorLayout getTensorLayout() { return tensorLayout; }
    public List<Integer> getRecurrentValues() { return recurrentValues; }
    public void setRecurrentValues(List<Integer> recurrentValues) { this.recurrentValues = recurrentValues; }

    /** The greatest of the max magnitudes. */
    public double getMaxMl() { return Collections.max(ml); }

    /** The dimensions in memory order, outermost first (for weights: kh, kw, cin per group, ...). */
    public List<Integer> getPhysicalShape() {
        List<Integer> physical = new ArrayList<>();
        for (int dim : axisList) physical.add(shape.get(dim));
        return physical;
    }
}
