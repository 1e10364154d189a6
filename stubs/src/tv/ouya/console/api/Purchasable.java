// Stand-in for the console SDK: a product identifier to list or buy. The store stand-in
// refuses every purchase, so the encrypted request of the 4-argument form is not kept.
package tv.ouya.console.api;

public class Purchasable
{
    final String mIdentifier;

    public Purchasable(String identifier)
    {
        mIdentifier = identifier;
    }

    public Purchasable(String identifier, String encryptedKey, String iv, String payload)
    {
        this(identifier);
    }
}
