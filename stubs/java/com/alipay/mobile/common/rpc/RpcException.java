// Stand-in for the mPaaS RPC failure exception (unchecked, as callers catch it around MPPush.bind).
package com.alipay.mobile.common.rpc;

public class RpcException extends RuntimeException {
}
