// Stand-in for the mPaaS push RPC result (answer of MPPush.bind).
package alipay.yunpushcore.rpc;

public class ResultPbPB {

    public boolean success;
    public String code;
    public String message;
}
