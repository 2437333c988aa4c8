/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.botp;

/** An expression of a conversion rule (a JSON bean); exprTran is its readable text. */
public class CRFormula {

    private String exprTran;

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
