/*
 * Wraps a Writer or OutputStream in a PrintWriter whose print, println and write overloads each
 * pass the data to the superclass and then flush, so output reaches the underlying target at once
 * instead of waiting in a buffer. Each override is synchronized on this instance, so a call's
 * write and its flush run together with respect to other overridden calls on the same writer.
 */
package talderix.util;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * This is a PrintWriter that automatically flushes after each operation.  
 *
 */
public class AutoFlushWriter extends PrintWriter {

  /**
   * PrintWriter's own autoflush flag is left off here; flushing comes only from the overrides
   * below.
   */
  public AutoFlushWriter(Writer out) {
    super(out);
  }

  /**
   * PrintWriter wraps the stream in a character writer using the platform default charset.
   */
  public AutoFlushWriter(OutputStream out) {
    super(out);
  }

  public synchronized void print(boolean b){
    super.print(b);
    // Flushing after plain print matters because text without a line end would otherwise stay
    // buffered.
    this.flush();
  }
  
  public synchronized void print(char c){
    super.print(c);
    this.flush();
  }

  public synchronized void print(char[] s){
    super.print(s);
    this.flush();
  }

  public synchronized void print(double d){
    super.print(d);
    this.flush();
  }

  public synchronized void print(float f){
    super.print(f);
    this.flush();
  }

  public synchronized void print(int i){
    super.print(i);
    this.flush();
  }

  public synchronized void print(long l){
    super.print(l);
    this.flush();
  }

  public synchronized void print(Object obj){
    super.print(obj);
    this.flush();
  }

  public synchronized void print(String s){
    super.print(s);
    this.flush();
  }

  public synchronized void println(){
    super.println();
    this.flush();
  }

  public synchronized void println(boolean b){
    super.println(b);
    this.flush();
  }
  
  public synchronized void println(char c){
    super.println(c);
    this.flush();
  }

  public synchronized void println(char[] s){
    super.println(s);
    this.flush();
  }

  public synchronized void println(double d){
    super.println(d);
    this.flush();
  }

  public synchronized void println(float f){
    super.println(f);
    this.flush();
  }

  public synchronized void println(int i){
    super.println(i);
    this.flush();
  }

  public synchronized void println(long l){
    super.println(l);
    this.flush();
  }

  public synchronized void println(Object obj){
    super.println(obj);
    this.flush();
  }

  public synchronized void println(String s){
    super.println(s);
    this.flush();
  }

  /**
   * Offset and length are handed unchanged to the superclass, which checks them.
   */
  public synchronized void write(char[] cbuf,int off,int len){
    super.write(cbuf, off, len);
    this.flush();
  }

  public synchronized void write(char[] cbuf){
    super.write(cbuf);
    this.flush();
  }
  
  public synchronized void write(int c){
    super.write(c);
    this.flush();
  }

  public synchronized void write(String str,int off,int len){
    super.write(str, off, len);
    this.flush();
  }
  
  public synchronized void write(String str){
    super.write(str);
    this.flush();
  }
}
