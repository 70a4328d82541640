package android.databinding;

import android.view.ViewStub;

/**
 * Stand-in for the data binding runtime's ViewStubProxy (not served here), with the members the
 * project's bindings use: b = the binding of the inflated layout (getBinding; stays null, as the
 * stubs' layouts have no bindings of their own), e = the binding that holds the stub
 * (setContainingBinding).
 */
public class m {
    public ViewDataBinding b;
    public ViewDataBinding e;

    public m(ViewStub viewStub) {
    }
}
