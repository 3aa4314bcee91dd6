/*
 * Builds a three-tab Swing window for a teacher's RSA keys. The first tab creates or reloads a key
 * pair in a file and encrypts the teacher's public key under a CA public key typed in by the user.
 * The second tab encrypts a score with the private key read from a chosen key file, and the third
 * restores keys from text and runs an encrypt/decrypt round trip. Keys travel between fields as
 * decimal "exponent-modulus" strings, and ciphertexts travel as hex BigInteger strings. The
 * constructor must call init first, because every later step dereferences the components it
 * creates.
 */
package com.seldevex;

import com.tools.RSAUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TeacherFrame extends JFrame{
	
	private JTabbedPane tab;
	private JPanel jp1,jp2,jp3;
	private JLabel jl1,jl2,jl3,jl4,jl11,jl12,jl22,jl23,jl31,jl32,jl33,jl34;
	private JButton jb1,jb2,jb3,jb4,jb5,jb6,jb7,jb8,jb9,jb31,jb32;
	private JTextField jta1,jta2,jta3,jta4,jta5,jta6,jta22,jta23,jta31,jta32,jta33,jta34;
	/**
	 * Full path of the teacher key file. It is set only when the directory chooser on the first
	 * tab is confirmed; typing into jta1 does not change it, and it stays null until then.
	 */
	private String keyPath;
	
	/**
	 * 初始化
	 */
	public void init(){
		// Only creates components and sets no positions or listeners; the later setup methods
		// would throw NullPointerException on fields left unset.
		tab=new JTabbedPane(JTabbedPane.TOP);
		jp1=new JPanel();
		jp2=new JPanel();
		jp3=new JPanel();
		//和标签
		jl1=new JLabel("私钥位置");
		jl2=new JLabel("教师公钥");
		jl3=new JLabel("结果：");
		jl4=new JLabel("选择CA私钥2：");
		jl22=new JLabel("教师私钥：");
		jl23=new JLabel("请输入成绩：");
		jl11=new JLabel("CA公钥：");
		jl12=new JLabel("结果：");
		jl31=new JLabel("公钥");
		jl32=new JLabel("私钥");
		jl33=new JLabel("加密信息：");
		jl34=new JLabel("解密信息：");
		//和按钮
		jb1=new JButton("浏览");
		jb2=new JButton("点击生成公私钥对");
		jb3=new JButton("浏览");
		jb4=new JButton("进行签名加密");
		jb5=new JButton("解密");
		jb6=new JButton("单击显示已经加密签名的成绩，而还未解密的记录");
		jb7=new JButton("浏览");
		jb8=new JButton("解密");
		jb9=new JButton("点击加密教师公钥");
		jb31=new JButton("生成公私钥并加密解密");
		jb32=new JButton("浏览");
		//和文本框
		jta1=new JTextField("");
		jta2=new JTextField("");
		jta3=new JTextField("");
		jta4=new JTextField("");
		jta5=new JTextField("");
		jta6=new JTextField("");
		jta22=new JTextField("");
		jta23=new JTextField("");
		jta31=new JTextField("");
		jta32=new JTextField("");
		jta33=new JTextField("");
		jta34=new JTextField("");
	}
	/**
	 * 监听按钮和tab事件
	 */
	public void addActionListener(){
		jb1.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				//选取文件夹添加到文本框
				File f=null;
				JFileChooser chooser=new JFileChooser();
				chooser.setCurrentDirectory(new File("."));
				chooser.setDialogTitle("选取公私钥存储目录");
           	 	chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); //设置选择器为只能选择目录
           	 	chooser.setAcceptAllFileFilterUsed(false);    
           	 	if (chooser.showOpenDialog(null)==JFileChooser.APPROVE_OPTION) {   
	                f=chooser.getSelectedFile();
	                System.out.println("getCurrentDirectory(): " + chooser.getCurrentDirectory());
	                System.out.println("getSelectedFile() : " + chooser.getSelectedFile()); 
	                // The chosen directory plus a fixed file name becomes the key path, e.g.
	                // picking folder D gives D, the separator, then teacherKey.txt. The same
	                // string is copied into keyPath for the third tab.
	                jta1.setText(f.getPath()+File.separator+"teacherKey.txt");
	                keyPath=jta1.getText();
            	}
            	else 
            	{
                    System.out.println("No Selection ");
            	}  
			}
		});
		jb2.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				String savePath=jta1.getText();
				
				// Any path shorter than three characters is treated as not chosen.
				if(savePath=="" ||savePath.length()<3){
					JOptionPane.showMessageDialog(null,"请选择公钥存储位置！");
				}else{
					File keys=new File(savePath);
					// An existing file is loaded and written back, keeping its keys; otherwise a
					// fresh pair is generated. Pressing again after the first save therefore
					// reuses the same keys.
					if(keys.exists()){
						try{
							System.out.println(savePath);
							KeyPair keyPair=RSAUtil.getKeyPair(savePath);
							RSAPublicKey pb=(RSAPublicKey)keyPair.getPublic();
							// The public key is shown as decimal exponent, a dash, then decimal
							// modulus, e.g. 65537-N. This is the format that jb9 and the third tab
							// split on the dash.
							jta2.setText(pb.getPublicExponent()+"-"+pb.getModulus());
							RSAUtil.saveKeyPair(keyPair, savePath);	
						}catch(Exception e1){
							e1.printStackTrace();
							JOptionPane.showMessageDialog(null,"操作失败请重试，如果还无法执行请联系管理员！");
						}
						
					}else{
						try{
							KeyPair keyPair=RSAUtil.generateKeyPair();
							RSAPublicKey pb=(RSAPublicKey)keyPair.getPublic();
							jta2.setText(pb.getPublicExponent()+"-"+pb.getModulus());
							RSAUtil.saveKeyPair(keyPair, savePath);	
						}catch(Exception e1){
							e1.printStackTrace();
							JOptionPane.showMessageDialog(null,"操作失败请重试，如果还无法执行请联系管理员！");
						}
					}
				}
			}
		});
		jb32.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				//选取文件添加到文本框
				File f=null;
				JFileChooser chooser=new JFileChooser();
				chooser.setCurrentDirectory(new File("."));
				chooser.setDialogTitle("选取教师私钥");
           	 	chooser.setAcceptAllFileFilterUsed(false);    
           	if (chooser.showOpenDialog(null)==JFileChooser.APPROVE_OPTION) {   
	                f=chooser.getSelectedFile();
	                System.out.println("getCurrentDirectory(): " + chooser.getCurrentDirectory());
	                System.out.println("getSelectedFile() : " + chooser.getSelectedFile()); 
	                //读出所选文件里的密钥对，私钥以"指数-模数"填入私钥框
	                try{
	                	// Only the private half of the loaded pair is shown; the public field
	                	// jta31 keeps whatever was there before.
	                	RSAPrivateKey prk=(RSAPrivateKey)RSAUtil.getKeyPair(f.getPath()).getPrivate();
	                	jta32.setText(prk.getPrivateExponent()+"-"+prk.getModulus());
	                }catch(Exception e1){
	                	e1.printStackTrace();
	                	JOptionPane.showMessageDialog(null,"操作失败请重试，如果还无法执行请联系管理员！");
	                }
            	}
            	else 
            	{
                    System.out.println("No Selection ");
            	}  
			}
		});
		//监听tab变化事件，私钥变化
		tab.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				// The listener fires on every tab switch but acts only when the third tab becomes
				// selected. Each time, it reloads both keys from keyPath and overwrites any key
				// loaded with jb32.
				if(jp3==tab.getSelectedComponent()){
					// A keyPath under ten characters counts as missing, which includes the case
					// where the first tab's browse button was never confirmed.
					if(keyPath==null ||keyPath.length()<10){
						JOptionPane.showMessageDialog(null,"请生成教师公钥！");
					}else{
						try{
							KeyPair keyPair=RSAUtil.getKeyPair(keyPath);
							PublicKey pbk=keyPair.getPublic();
							PrivateKey prk=keyPair.getPrivate();
							jta31.setText(((RSAPublicKey)pbk).getPublicExponent()+"-"+((RSAPublicKey)pbk).getModulus());
							jta32.setText(((RSAPrivateKey)prk).getPrivateExponent()+"-"+((RSAPrivateKey)prk).getModulus());
						}catch(Exception e1){
							e1.printStackTrace();
							 JOptionPane.showMessageDialog(null,"操作失败请重试，如果还无法执行请联系管理员！");
						}
					}
				}
			}
		});
		//加密解密测试
		jb31.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				try{
					//由文本框中的"指数-模数"还原公钥和私钥
					BigInteger pubmodulus=new 
							BigInteger(jta31.getText().split("-")[1]);
					BigInteger publicExponen=new 
							BigInteger(jta31.getText().split("-")[0]);
					BigInteger primodulus=new 
							BigInteger(jta32.getText().split("-")[1]);
					BigInteger privateExponen=new 
							BigInteger(jta32.getText().split("-")[0]);
					PublicKey pbk=RSAUtil.generateRSAPublicKey(pubmodulus, publicExponen);
					PrivateKey prk=RSAUtil.generateRSAPrivateKey(primodulus, privateExponen);
					//加密解密
					byte[] en_data=jta33.getText().getBytes();
					// Encryption uses the private key and decryption the public one, so text in
					// jta34 matching jta33 shows that the two halves belong together.
					byte[] end_data=RSAUtil.encrypt(prk, en_data);
					
					String deEn_data=new String(RSAUtil.decrypt(pbk,end_data));
					jta34.setText(deEn_data);
					
				}catch(Exception e1){
					e1.printStackTrace();
					JOptionPane.showMessageDialog(null,"操作失败请重试，如果还无法执行请联系管理员！");
				}
			}
		});
		//用CA公钥加密教师公钥
		jb9.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Both fields are checked in order, teacher key first, and anything under three
				// characters counts as empty. Only when both pass is the hex result written to
				// jta6.
				String t_pkey=jta2.getText();
				String ca_pkey=jta5.getText();
				if(t_pkey==null||t_pkey.length()<3){
					JOptionPane.showMessageDialog(null,"教师公钥为空,请生成教师公钥。");
				}else{
					if(ca_pkey==null || ca_pkey.length()<3){
						JOptionPane.showMessageDialog(null,"CA公钥为空,请复制页面公钥填入。");
					}else{
						jta6.setText(enCodeTeacherPk(t_pkey,ca_pkey));
					}
				}
			}
		});
		//监听教师私钥浏览按钮
		jb3.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				//选取文件添加到文本框
				File f=null;
				JFileChooser chooser=new JFileChooser();
				chooser.setCurrentDirectory(new File("."));
				chooser.setDialogTitle("选取教师私钥");
           	 	chooser.setAcceptAllFileFilterUsed(false);    
           	if (chooser.showOpenDialog(null)==JFileChooser.APPROVE_OPTION) {   
	                f=chooser.getSelectedFile();
	                // Only the path is stored; the file is read later, when jb4 is pressed.
	                jta22.setText(f.getPath());
            	}
            	else 
            	{
                    System.out.println("No Selection ");
            	}  
			}
		});
		//对成绩进行加密
		jb4.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				String t_prikPath=jta22.getText();
				String score=jta23.getText();
				if(t_prikPath==null||t_prikPath.length()<3){
					JOptionPane.showMessageDialog(null,"教师私钥位置为空,请选择教师私钥存储位置钥。");
				}else{
					// A single character is enough for a score, unlike the three-character minimum
					// on the path.
					if(score==null || score.length()<1){
						JOptionPane.showMessageDialog(null,"成绩为空,请填入成绩。");
					}else{
						try{
							// The whole key pair is loaded from the chosen file, but only its
							// private key is used.
							KeyPair kp=RSAUtil.getKeyPair(t_prikPath);
							PrivateKey prikey=kp.getPrivate();
							// The ciphertext bytes are read as a signed BigInteger and shown in
							// hex, and deCodeScore parses that hex back through toByteArray.
							BigInteger b=new BigInteger(RSAUtil.encrypt(prikey,score.getBytes("iso-8859-1")));
							// If the first ciphertext byte is 0x80 or higher, the BigInteger is
							// negative and the hex string starts with a minus sign. new
							// BigInteger(hex,16) in deCodeScore accepts that sign.
							jta3.setText(b.toString(16));
							
							// Console check of the round trip; deCodeScore loads its key pair from
							// a fixed path, independent of jta22.
							System.out.println(deCodeScore(b.toString(16)));
						}catch(Exception e1){
							JOptionPane.showMessageDialog(null,"操作失败请重试，如果还无法执行请联系管理员！");
							e1.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	/**
	 * 用公钥解密
	 * @param score 十六进制的加密成绩
	 * @return 解密后的成绩，失败时为null
	 */
	public static String deCodeScore(String score){
		// Stays null if loading the key, parsing the hex or decrypting throws. The exception is
		// only printed, so callers must handle a null result.
		String deCodeScore=null;

		try{
			// The key pair always comes from this fixed file path, not from keyPath or any field
			// in the window.
			KeyPair keyPair=RSAUtil.getKeyPair("F:\\workspace\\bishe\\RSA\\teacherKey\\teacherKey.txt");
			PublicKey pbk=keyPair.getPublic();
			BigInteger b=new BigInteger(score,16);
			
			// toByteArray returns the two's-complement bytes of the parsed number, reversing the
			// signed conversion done at encryption. iso-8859-1 turns each byte into one character,
			// matching how the score was encoded.
			deCodeScore=new String(RSAUtil.decrypt(pbk, b.toByteArray()),"iso-8859-1");
			System.out.println("解密后"+deCodeScore);
			
		}catch(Exception e1){
			e1.printStackTrace();
		}
		
		return deCodeScore;
	}
	
	/**
	 * 用CA公钥加密教师公钥
	 * @param t_pkey 教师公钥
	 * @param ca_pkey CA公钥，格式为"指数-模数"
	 */
	public String enCodeTeacherPk(String t_pkey,String ca_pkey){
		// Null unless every step succeeds; on failure a dialog is shown and null is returned to
		// jb9.
		String enCodet_pkey=null;//加密后的教师公钥
		try{
			//得到ca公钥
			BigInteger publicExponen=new BigInteger(ca_pkey.split("-")[0]);
			BigInteger pubmodulus= new BigInteger(ca_pkey.split("-")[1]);
			// generateRSAPublicKey takes the modulus first and the exponent second, the reverse of
			// their order in the dash-separated text.
			PublicKey pbk= RSAUtil.generateRSAPublicKey(pubmodulus, publicExponen);
			
			//用ca公钥加密教师公钥
			BigInteger b=new BigInteger(RSAUtil.encrypt(pbk, t_pkey.getBytes("iso-8859-1")));
			enCodet_pkey=b.toString(16);
			System.out.println(enCodet_pkey);
		}catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,"操作失败请重试，如果还无法执行请联系管理员！");
		}		
		return enCodet_pkey;
	}
	/**
	 * 设置坐标
	 */
	public void setBounds(){
		// Positions are absolute pixel rectangles (x, y, width, height), which take effect only
		// because add() gives each panel a null layout.
		jl1.setBounds(40,30,120,30);
		jl2.setBounds(40,120,120,30);
		jb1.setBounds(350,30,60,30);
		jb2.setBounds(180,70,154,30);
		jta1.setBounds(180,30,154,30);
		jta2.setBounds(180,120,154,30);
		//教师公钥加密
		jl11.setBounds(40,180,154,30);
		jl12.setBounds(40,260,154,30);
		jta5.setBounds(180,180,154,30);
		jta6.setBounds(180,260,154,30);
		jb9.setBounds(180,220,154,30);
		//tab2
		jb4.setBounds(190,190,120,30);
		jb5.setBounds(180,280,60,30);
		jl22.setBounds(40,90,120,30);
		jl23.setBounds(40,140,120,30);
		jl3.setBounds(40,240,120,30);
		jta3.setBounds(180,240,154,30);
		
		jb6.setBounds(70,20,340,30);
		jb7.setBounds(380,240,60,30);
		jb8.setBounds(180,280,60,30);
		jl4.setBounds(40,240,120,30);
		jta4.setBounds(180,240,154,30);
		
		jb3.setBounds(380,90,60,30);
		jta22.setBounds(180,90,154,30);
		jta23.setBounds(180,140,154,30);
		//tab3
		jl31.setBounds(40,40,120,30);
		jl32.setBounds(40,90,120,30);
		jl33.setBounds(40,140,120,30);
		jl34.setBounds(40,190,120,30);
		jta31.setBounds(140,40,220,30);
		jta32.setBounds(140,90,220,30);
		jta33.setBounds(140,140,220,30);
		jta34.setBounds(140,190,220,30);
		jb31.setBounds(140,240,220,30);
		jb32.setBounds(380,90,60,30);
	}
	
	/**
	 * 添加组件
	 */
	public void add(){
		// A null layout disables automatic arrangement, so each component shows where setBounds()
		// put it; otherwise the panel's default layout would override those positions.
		jp1.setLayout(null);
		jp1.add(jl1);
		jp1.add(jl2);
		jp1.add(jb1);
		jp1.add(jb2);
		jp1.add(jta1);
		jp1.add(jta2);
		//添加教师公钥加密
		jp1.add(jl11);
		jp1.add(jl12);
		jp1.add(jta5);
		jp1.add(jta6);
		jp1.add(jb9);
		//tab2
		jp2.setLayout(null);
		jp2.add(jb3);
		jp2.add(jb4);
		jp2.add(jl22);
		jp2.add(jl23);
		jp2.add(jta22);
		jp2.add(jta23);
		jp2.add(jl3);
		jp2.add(jta3);
		//tab3
		jp3.setLayout(null);
		jp3.add(jl31);
		jp3.add(jl32);
		jp3.add(jl33);
		jp3.add(jl34);
		jp3.add(jb31);
		jp3.add(jb32);
		jp3.add(jta31);
		jp3.add(jta32);
		jp3.add(jta33);
		jp3.add(jta34);
		
		
		// jp3 is added as the third tab, and the change listener detects that tab by comparing the
		// selected component with jp3.
		tab.addTab("生成签名钥对",jp1);
		tab.addTab("成绩加密",jp2);
		tab.addTab("加密解密测试",jp3);
		// This one-argument call is the inherited Container.add, not this no-argument method, and
		// it puts the tabbed pane into the frame.
		add(tab);
	}
	/**
	 * 设置自身
	 */
	public void setSelf(){
		repaint();
		setTitle("教师");
		setVisible(true);
		// The four-argument setBounds is the inherited JFrame method, not the no-argument layout
		// method; it places the window at 250, 200 with size 500 by 400.
		setBounds(250,200,500,400);
		// Closing the window ends the whole program.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
	}
	
	/**
	 * The call order is required: components must exist before listeners and placement touch them,
	 * and they must be added before setSelf makes the frame visible.
	 */
	public TeacherFrame(){
		init();
		addActionListener();
		add();
		setBounds();
		setSelf();
	}
	
	/**
	 * Creating the frame is enough to show it, because the constructor ends by making it visible.
	 */
	public static void main(String args[]){
		new TeacherFrame();
	}
}
