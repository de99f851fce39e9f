/*
 * A mutable int holder that lets a native call hand back a second value.
 */
package com.Zaltero.Native;

public class Reciever 
{
        public Reciever()
        {
            this.mRecieveValue = 0;
        }
        
        public Reciever(int num)
        {
            this.mRecieveValue = num;
        }


        public int mRecieveValue = 0;        
}
