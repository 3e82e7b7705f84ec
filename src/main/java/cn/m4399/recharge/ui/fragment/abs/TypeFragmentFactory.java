/*
 * Builds a TypeFragment from two boolean flags and may fail with PayException.
 */
package cn.m4399.recharge.ui.fragment.abs;

import cn.m4399.recharge.model.PayException;

public interface TypeFragmentFactory {

    public abstract TypeFragment create(boolean first,
                                        boolean second) throws PayException;
}
