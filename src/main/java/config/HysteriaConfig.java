package config;

import java.io.Serializable;

/** The Hysteria client's settings, handed to HysteriaService in its start intent. */
public class HysteriaConfig implements Serializable {
    public String password;
    public String server;
    public int version;
    public boolean insecure;
    public String obfs;
    public long downMbps;
    public long upMbps;
    public String sni;
}
