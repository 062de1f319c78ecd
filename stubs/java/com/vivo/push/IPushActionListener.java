// Stand-in for the vivo push SDK's action listener: receives the state code of a public call.
package com.vivo.push;

public interface IPushActionListener {

    void onStateChanged(int state);
}
