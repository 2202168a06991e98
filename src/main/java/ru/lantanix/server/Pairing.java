package ru.lantanix.server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

final class Pairing {
    private static final SecureRandom rng = new SecureRandom();
    final String number = digits(), route;
    private final long start = System.nanoTime(); private final String secret;
    private RSAPublicKey pub; private String pin, client, challenge, grant, proof; private int attempts;
    private boolean cancelled;
    interface Save { boolean store(String token); }
    private static String digits(){return String.format(Locale.ROOT,"%06d",rng.nextInt(1_000_000));}
    Pairing() throws Exception { route = Digest.hash("SHA-256","gp43-invite:"+number).substring(0,32); secret = Digest.random(); }
    volatile String channelA = "", channelB = "";
    String channels(){return "EMQX • "+channelA+"\nMosquitto • "+channelB;}
    // Seconds left in the 180-second pairing window.
    synchronized int left(){return cancelled?0:Math.max(0,180-(int)((System.nanoTime()-start)/1_000_000_000L));}
    synchronized void cancel(){cancelled=true;}
    synchronized String proof(){return left()>0?proof:null;}
    synchronized boolean granted(){return grant!=null;}
    private String seal(String value) throws Exception {
        Cipher c=Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        c.init(Cipher.ENCRYPT_MODE,pub,new OAEPParameterSpec("SHA-256","MGF1",MGF1ParameterSpec.SHA256,PSource.PSpecified.DEFAULT));
        return "{\"box\":\""+Base64.getEncoder().encodeToString(c.doFinal(value.getBytes(StandardCharsets.US_ASCII)))+"\"}";
    }
    synchronized byte[] request(String line, String qrPin) throws Exception {
        if(left()==0||!line.matches("pair1:[A-Za-z0-9+/=]{392}:[0-9a-f]{64}(:[0-9a-f]{32})?"))return null;
        String prefix=line.substring(0,463);
        if(client==null){
            if(line.length()!=463)return null;
            if(++attempts>3){cancel();return null;}
            byte[] encoded=Base64.getDecoder().decode(line.substring(6,398));
            RSAPublicKey key=(RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
            if(key.getModulus().bitLength()!=2048||!key.getPublicExponent().equals(BigInteger.valueOf(65537))||!Arrays.equals(encoded,key.getEncoded()))return null;
            pub=key;pin=qrPin;challenge=seal("GPC1 "+secret+" "+pin);client=prefix;
        }
        if(!prefix.equals(client))return null;
        if(line.length()>463){
            // The revealed value must match the commitment sent with the key.
            String commit=line.substring(464);
            if(!Digest.hash("SHA-256","commit:"+commit).equals(client.substring(399)))return null;
            proof=String.format(Locale.ROOT,"%06d",Long.parseLong(Digest.hash("SHA-256","check:"+number+":"+client+":"+commit+":"+secret+":"+pin).substring(0,12),16)%1_000_000L);
        }
        return (grant==null?challenge:grant).getBytes(StandardCharsets.US_ASCII);
    }
    synchronized boolean approve(String code, Save store) throws Exception {
        if(left()==0||grant!=null||proof==null||!proof.equals(code))return false;
        String token=Digest.random(),response=seal("GPG1 "+secret+" "+pin+" "+token);
        if(!store.store(token))return false; grant=response; return true;
    }
}
