// Stand-in for the book viewer engine's voice evaluation (a native speech scorer that cannot be had
// here): it only keeps the evaluating type it is given.
package cn.quanozo;

public class XSVoiceEvaluation {

    private static final XSVoiceEvaluation instance = new XSVoiceEvaluation();

    private int evaluatingType;

    public static XSVoiceEvaluation getInstance() {
        return instance;
    }

    public void setEvaluatingType(int type) {
        evaluatingType = type;
    }
}
