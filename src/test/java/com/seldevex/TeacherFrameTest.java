/*
 * Drives TeacherFrame through its private Swing fields, read by reflection, to check each tab:
 * storing a key pair, encrypting the teacher public key and a score, and the encrypt/decrypt test
 * tab. One test calls RSAUtil directly to check decrypt on ciphertext that has lost leading bytes.
 * Each test gets a new frame in open, which close disposes, and writes key files into a
 * TemporaryFolder. Plain clicks run on the Swing event thread and are awaited. Buttons that open
 * modal dialogs are clicked asynchronously, so the test thread can find the dialog, answer or
 * close it, and then wait for the handler to finish.
 */
package com.seldevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tools.RSAUtil;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each tab's jobs, run through the window as main builds it, by filling its fields and clicking its buttons.
 */
public class TeacherFrameTest{
	
	/**
	 * The failure message that several tests expect when an operation cannot complete.
	 */
	private static final String FAILED="操作失败请重试，如果还无法执行请联系管理员！";
	
	@Rule
	public TemporaryFolder dir=new TemporaryFolder();
	private TeacherFrame frame;
	
	@Before
	public void open(){
		frame=new TeacherFrame();
	}
	
	@After
	public void close(){
		frame.dispose();
	}
	
	@Test
	public void startShowsTeacherWindowWithThreeTabs() throws Exception{
		JTabbedPane tab=get("tab");
		assertTrue(frame.isShowing());
		assertEquals("教师",frame.getTitle());
		assertEquals("生成签名钥对",tab.getTitleAt(0));
		assertEquals("成绩加密",tab.getTitleAt(1));
		assertEquals("加密解密测试",tab.getTitleAt(2));
	}
	
	@Test
	public void keyPairIsStoredInChosenDirectoryAndReloaded() throws Exception{
		choose("jb1",dir.getRoot());
		click("jb2");
		File keyFile=new File(dir.getRoot(),"teacherKey.txt");
		assertEquals(keyFile.getPath(),text("jta1"));
		RSAPublicKey pb=(RSAPublicKey)RSAUtil.getKeyPair(keyFile.getPath()).getPublic();
		// The public key is shown as the decimal exponent, a dash, then the decimal modulus.
		assertEquals(pb.getPublicExponent()+"-"+pb.getModulus(),text("jta2"));
		
		// With the field cleared, a second click is expected to show the same key again, so the
		// stored key is read back and not replaced.
		field("jta2").setText("");
		click("jb2");
		assertEquals(pb.getPublicExponent()+"-"+pb.getModulus(),text("jta2"));
		
		// An empty file and a path under a directory that does not exist are each expected to give
		// the failure message.
		field("jta1").setText(dir.newFile().getPath());
		assertEquals(FAILED,message("jb2"));
		field("jta1").setText(new File(dir.getRoot(),"none/teacherKey.txt").getPath());
		assertEquals(FAILED,message("jb2"));
		
		field("jta1").setText("");
		assertEquals("请选择公钥存储位置！",message("jb2"));
	}
	
	@Test
	public void teacherPublicKeyIsEncryptedWithCaKey() throws Exception{
		field("jta1").setText(new File(dir.getRoot(),"teacherKey.txt").getPath());
		click("jb2");
		KeyPair ca=RSAUtil.generateKeyPair();
		RSAPublicKey caPb=(RSAPublicKey)ca.getPublic();
		field("jta5").setText(caPb.getPublicExponent()+"-"+caPb.getModulus());
		click("jb9");
		// The teacher key string is several RSA blocks long under a CA key of the same size.
		byte[] raw=new BigInteger(text("jta6"),16).toByteArray();
		// ISO-8859-1 maps each byte to one char, so the decrypted bytes compare directly with the
		// shown key text.
		assertEquals(text("jta2"),new String(RSAUtil.decrypt(ca.getPrivate(),raw),"iso-8859-1"));
		
		field("jta5").setText("");
		assertEquals("CA公钥为空,请复制页面公钥填入。",message("jb9"));
	}
	
	@Test
	public void scoreIsEncryptedAndDeCodeScoreReadsItBack() throws Exception{
		File keyFile=new File("F:\\workspace\\bishe\\RSA\\teacherKey\\teacherKey.txt");
		try{
			RSAUtil.saveKeyPair(RSAUtil.generateKeyPair(),keyFile.getPath());
			field("jta22").setText(keyFile.getPath());
			field("jta23").setText("95");
			click("jb4");
			// deCodeScore takes the ciphertext text from jta3 and is expected to recover the score
			// typed in.
			assertEquals("95",TeacherFrame.deCodeScore(text("jta3")));
			
			field("jta23").setText("");
			assertEquals("成绩为空,请填入成绩。",message("jb4"));
		}finally{
			// Deletes the key file even when an assertion fails.
			keyFile.delete();
		}
	}
	
	@Test
	public void decryptTakesCiphertextThatLostLeadingBytes() throws Exception{
		// A modulus just under 2^1024, so a ciphertext that drops a leading 0xFF is as common as one that drops a 0x00.
		BigInteger p=BigInteger.ONE.shiftLeft(512).subtract(BigInteger.ONE.shiftLeft(400)).nextProbablePrime();
		BigInteger q=BigInteger.ONE.shiftLeft(512).subtract(BigInteger.ONE.shiftLeft(450)).nextProbablePrime();
		BigInteger n=p.multiply(q),e=BigInteger.valueOf(65537);
		// d is the inverse of e modulo (p-1)(q-1), the private exponent that pairs with e.
		BigInteger d=e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
		PrivateKey prk=RSAUtil.generateRSAPrivateKey(n,d);
		PublicKey pbk=RSAUtil.generateRSAPublicKey(n,e);
		// Holds the first ciphertext byte of each case where the signed round trip shortened the
		// array.
		Set<Byte> lost=new HashSet<>();
		// Two blocks: a short first block would shift where the second one starts.
		for(int score=0;score<100000&&lost.size()<2;score++){
			// Even "0-" repeated 60 times is 120 bytes, which is more than the 117 allowed in one
			// block, so every sample spans at least two blocks.
			byte[] data=(score+"-").repeat(60).getBytes("iso-8859-1");
			byte[] en=RSAUtil.encrypt(prk,data);
			// new BigInteger reads the bytes as signed, so toByteArray drops a leading 0x00 before
			// a non-negative byte, or a 0xFF before a negative one.
			byte[] raw=new BigInteger(en).toByteArray();
			if(raw.length<en.length){
				assertArrayEquals(data,RSAUtil.decrypt(pbk,raw));
				// The loop stops once both 0x00 and 0xFF have been seen as dropped first bytes.
				lost.add(en[0]);
			}
		}
		assertEquals(2,lost.size());
	}
	
	@Test
	public void testTabRoundTripsWithShownOrBrowsedKey() throws Exception{
		choose("jb1",dir.getRoot());
		click("jb2");
		JTabbedPane tab=get("tab");
		// Opens the third tab on the event thread.
		SwingUtilities.invokeAndWait(()->tab.setSelectedIndex(2));
		// The stored key pair's private key text, which browsing the same file must show again.
		String privateKey=text("jta32");
		field("jta33").setText("hello RSA");
		click("jb31");
		assertEquals("hello RSA",text("jta34"));
		
		field("jta32").setText("");
		field("jta34").setText("");
		choose("jb32",new File(dir.getRoot(),"teacherKey.txt"));
		assertEquals(privateKey,text("jta32"));
		click("jb31");
		assertEquals("hello RSA",text("jta34"));
		
		// The private key of a different pair is expected to fail to decrypt, and the output field
		// must stay empty.
		File other=dir.newFile();
		RSAUtil.saveKeyPair(RSAUtil.generateKeyPair(),other.getPath());
		choose("jb32",other);
		field("jta34").setText("");
		assertEquals(FAILED,message("jb31"));
		assertEquals("",text("jta34"));
	}
	
	@SuppressWarnings("unchecked")
	private <T> T get(String name) throws Exception{
		Field f=TeacherFrame.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T)f.get(frame);
	}
	
	private JTextField field(String name) throws Exception{
		return get(name);
	}
	
	private String text(String name) throws Exception{
		return field(name).getText();
	}
	
	private void click(String button) throws Exception{
		JButton b=get(button);
		// Waiting for doClick means the handler has run before the test reads any field.
		SwingUtilities.invokeAndWait(b::doClick);
	}
	
	/**
	 * Clicks a button whose handler shows a modal dialog, and returns what the dialog holds: its
	 * JOptionPane or JFileChooser.
	 */
	@SuppressWarnings("unchecked")
	private <T> T showDialog(String button) throws Exception{
		JButton b=get(button);
		// The modal dialog blocks doClick until it closes, so the click is queued without waiting,
		// or the test thread would never get to close it.
		SwingUtilities.invokeLater(b::doClick);
		// Polls about every 50 ms, up to 200 times, for a visible dialog.
		for(int i=0;i<200;i++){
			for(Window w:Window.getWindows()){
				if(w instanceof JDialog && w.isShowing()){
					// Takes the dialog's first content component as its JOptionPane or
					// JFileChooser.
					return (T)((JDialog)w).getContentPane().getComponent(0);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog after "+button);
	}
	
	/**
	 * The message of the dialog that the button shows; the dialog is closed and the handler let finish.
	 */
	private String message(String button) throws Exception{
		JOptionPane pane=showDialog(button);
		// Closing the dialog lets the blocked handler carry on.
		SwingUtilities.invokeAndWait(()->SwingUtilities.getWindowAncestor(pane).dispose());
		// An empty task queued behind the close gives the handler's remaining steps time to run
		// before the test goes on.
		SwingUtilities.invokeAndWait(()->{});
		return (String)pane.getMessage();
	}
	
	/**
	 * Answers the file chooser that the button shows with the file, and lets the handler finish.
	 */
	private void choose(String button,File file) throws Exception{
		JFileChooser chooser=showDialog(button);
		SwingUtilities.invokeAndWait(()->{
			chooser.setSelectedFile(file);
			// Approving closes the chooser with the file selected, so the handler receives it as
			// chosen.
			chooser.approveSelection();
		});
		SwingUtilities.invokeAndWait(()->{});
	}
}
