/*
 * Gives the datatable grid its own condition container type, which adds nothing to the irisgrid
 * one.
 */
package com.valrotra.grid.datatable;

import com.valrotra.grid.irisgrid.ConditionContainer;

/**
 * datatable表格的条件容器，与irisgrid的条件容器相同
 */
public class DtConditionContainer extends ConditionContainer {

	private static final long serialVersionUID = -3719532148215934466L;
}
