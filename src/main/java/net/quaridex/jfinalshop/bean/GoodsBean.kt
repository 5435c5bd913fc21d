/*
 * Goods item that adds an available-stock count, starting at -1.
 */
package net.quaridex.jfinalshop.bean

class GoodsBean(id: String, name: String) : BaseGoodsBean(name, id) {

    /** 可用库存  */
    var availableStock = -1
}
