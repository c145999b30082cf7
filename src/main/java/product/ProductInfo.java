/*
 * Plain mutable holder of a product's id, name, and major and minor version numbers.
 */
package product;

/**
 * The product fields of a QLM licence reply (productID, productName, majorVersion, minorVersion).
 */
public class ProductInfo {
    public int productId;
    public Object productName;
    public int majorVersion;
    public int minorVersion;
}
