package demo;

/**
 * A customer with a wallet.
 */
public class Customer {
    private int money;

    public Customer(int money) {
        this.money = money;
    }

    /**
     * Takes the amount from the wallet; returns false when there is not enough money.
     */
    public boolean pay(int amount) {
        if (amount > money) {
            return false;
        }
        money -= amount;
        return true;
    }

    public static void main(String[] args) {
        Shop shop = new Shop();
        shop.addItem(new Item("apple", 2));
        System.out.println(shop.sell("apple", new Customer(5)) + ", left in stock: " + shop.getStockSize());
    }
}
