/*
 * Wraps the JCA RSA provider to make 1024-bit key pairs, store and load them with Java object
 * serialization, and rebuild keys from a modulus and an exponent. It also runs PKCS#1 RSA over
 * data of any length by cutting it into blocks. encrypt and decrypt both go through doFinal, which
 * makes a new Cipher on each call and joins the output of every block. The block size comes from
 * the key's modulus length, and decrypt first pads ciphertext that came back shorter through a
 * signed BigInteger.
 */
package com.tools;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * RSA工具：生成、保存和读取密钥对，由"模数、指数"还原密钥，按块加密解密。
 */
public class RSAUtil{
	
	/**
	 * 生成新的RSA密钥对
	 */
	public static KeyPair generateKeyPair() throws Exception{
		KeyPairGenerator kpg=KeyPairGenerator.getInstance("RSA");
		// A 1024-bit modulus gives 128-byte blocks, so encrypt takes at most 117 plaintext bytes
		// per block.
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}
	
	/**
	 * 把整个密钥对（公钥和私钥）写入文件
	 */
	public static void saveKeyPair(KeyPair kp,String path) throws Exception{
		try(ObjectOutputStream out=new ObjectOutputStream(new FileOutputStream(path))){
			out.writeObject(kp);
		}
	}
	
	/**
	 * 从saveKeyPair写的文件读出密钥对
	 */
	public static KeyPair getKeyPair(String path) throws Exception{
		try(ObjectInputStream in=new ObjectInputStream(new FileInputStream(path))){
			return (KeyPair)in.readObject();
		}
	}
	
	public static PublicKey generateRSAPublicKey(BigInteger modulus,BigInteger exponent) throws Exception{
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus,exponent));
	}
	
	public static PrivateKey generateRSAPrivateKey(BigInteger modulus,BigInteger exponent) throws Exception{
		return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(modulus,exponent));
	}
	
	/**
	 * 用公钥或私钥加密，数据长于一块时分块加密
	 */
	public static byte[] encrypt(Key key,byte[] data) throws Exception{
		//PKCS#1填充每块占11字节
		return doFinal(Cipher.ENCRYPT_MODE,key,data,blockSize(key)-11);
	}
	
	/**
	 * 用公钥或私钥逐块解密；经过有符号BigInteger的十六进制往返时第一块可能丢了开头的0字节，
	 * 或负数开头的0xFF字节，在此按符号补回
	 */
	public static byte[] decrypt(Key key,byte[] raw) throws Exception{
		int size=blockSize(key);
		// Counts the bytes missing from a whole number of blocks; for example, size 128 and 255
		// bytes gives 127%128=127 and then (128-127)%128=1, while 256 bytes gives (128-0)%128=0.
		int lost=(size-raw.length%size)%size;
		byte[] data=new byte[raw.length+lost];
		System.arraycopy(raw,0,data,lost,raw.length);
		// A negative first byte means the dropped bytes were 0xFF sign bytes; the new array is
		// already zero-filled, so the 0x00 case needs no step.
		if(lost>0&&raw[0]<0){
			Arrays.fill(data,0,lost,(byte)0xFF);
		}
		return doFinal(Cipher.DECRYPT_MODE,key,data,size);
	}
	
	private static int blockSize(Key key){
		// Rounds the modulus bit length up to whole bytes, so 1024 bits gives (1024+7)/8=128; the
		// key must implement RSAKey or the cast throws.
		return (((RSAKey)key).getModulus().bitLength()+7)/8;
	}
	
	private static byte[] doFinal(int mode,Key key,byte[] data,int step) throws Exception{
		Cipher cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode,key);
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// Math.min shortens the last chunk of plaintext; decrypt input is a multiple of step, so
		// every chunk is full there, and empty data gives an empty result.
		for(int i=0;i<data.length;i+=step){
			out.write(cipher.doFinal(data,i,Math.min(step,data.length-i)));
		}
		return out.toByteArray();
	}
}
