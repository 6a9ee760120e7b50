package demo;

import java.util.ArrayList;
import java.util.List;

/**
 * A tiny shop that sells items to customers.
 */
public class Shop {
    private final List<Item> stock = new ArrayList<>();

    /**
     * Puts an item on the shelf.
     */
    public void addItem(Item item) {
        stock.add(item);
    }

    /**
     * Sells the item with the given name to the customer, if it is in stock and affordable.
     */
    public boolean sell(String name, Customer customer) {
        for (Item item : stock) {
            if (item.getName().equals(name) && customer.pay(item.getPrice())) {
                stock.remove(item);
                return true;
            }
        }
        return false;
    }

    public int getStockSize() {
        return stock.size();
    }
}
