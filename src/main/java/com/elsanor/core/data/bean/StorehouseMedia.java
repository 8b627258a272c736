/*
 * Marks a StorehouseModel that can describe itself to MagicLayout by returning an InputItem.
 */
package com.elsanor.core.data.bean;

import com.elsanor.core.util.MagicLayout;

public interface StorehouseMedia extends StorehouseModel {

    MagicLayout.InputItem magicLayoutInputItem();
}
