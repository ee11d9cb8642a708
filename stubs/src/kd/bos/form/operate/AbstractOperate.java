/* Stand-in of the host platform API (kd.bos). */
package kd.bos.form.operate;

public class AbstractOperate {
    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
