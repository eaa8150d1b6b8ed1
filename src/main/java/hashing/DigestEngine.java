package hashing;

/** A message digest that writes its result into the caller's array. */
public interface DigestEngine {
    int getDigestLength();

    void doFinal(byte[] out);

    void reset();

    void update(byte[] data);
}
