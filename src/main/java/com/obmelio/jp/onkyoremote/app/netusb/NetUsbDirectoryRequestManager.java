/*
 * Tracks which blocks of a directory's entries, MAX_CONTENT_QUERY_COUNT entries per block, are
 * loaded or being requested, packed one bit per block into integer bytes. nextBlockRange picks the
 * lowest block that is neither complete nor loading, marks it loading and returns its start and
 * length. requestResult clears that loading bit, marks the block complete on success and hands the
 * contents to the directory. reset clears all state so every block is requested again.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import java.util.ArrayList;

public class NetUsbDirectoryRequestManager {
	static final int MAX_CONTENT_QUERY_COUNT = 20;
	
	private NetUsbDirectory _directory;
	// one entry per 8 blocks, one bit per block
	private int _arraySize;
	private int _numBlocks;
	// contents that we have
	private ArrayList<Integer> _completeBits;
	// contents that we are requesting.
	private ArrayList<Integer> _loadingBits;
	
	protected class BlockRange{
		private int _index;
		private int _length;
		protected BlockRange(int index, int length){
			_index = index;	
			_length = length;
		}
		public int index(){ return _index; }
		public int length(){ return _length; }
	};
	
	private NetUsbDirectoryRequestManager(NetUsbDirectory directory){
		_directory = directory;
		// Ceiling division, e.g. count 45 gives 3 blocks.
		_numBlocks = (directory.count()+MAX_CONTENT_QUERY_COUNT-1)/MAX_CONTENT_QUERY_COUNT;
		_arraySize = (_numBlocks+7)/8;	
		_completeBits = new ArrayList<Integer>();
		_loadingBits = new ArrayList<Integer>();
		for( int i = 0; i < _arraySize; ++i ){
			_completeBits.add(0);
			_loadingBits.add(0);
		}	
	}
	protected static NetUsbDirectoryRequestManager create(NetUsbDirectory dir){
		return new NetUsbDirectoryRequestManager(dir);
	}
	protected NetUsbDirectory directory(){ return _directory; }
	protected BlockRange nextBlockRange(){
		BlockRange ret = new BlockRange(-1,0);
		for( int i = 0; i < _arraySize; ++i ){
			// Combining both sets skips blocks already being requested as well as loaded ones.
			int bits = _completeBits.get(i) | _loadingBits.get(i);
			if( bits == 0xff ){
				continue;
			}
			int bit = 0;
			// The low nibble is checked first so the lowest block wins; the table has no entry for
			// a full nibble, so that case moves to the high nibble.
			if( (bits&0x0f) != 0x0f ){
				bit = LOWEST_CLEAR_BIT[ bits&0x0f ];
			}else{
				bit = LOWEST_CLEAR_BIT[ (bits>>4)&0x0f ] + 4;
			}
			// E.g. i=1, bit=2 is block 10, starting at entry 200.
			ret._index = (i*8+bit)*MAX_CONTENT_QUERY_COUNT;
			if( ret._index < _directory.count() ){
				// we have something
				int set = _loadingBits.get(i) | (1<<bit);
				_loadingBits.set(i, set);
			}else{
				// The clear bit is padding past the last real block, so nothing is returned.
				ret._index = -1;
			}
			break;
		}
		if( ret._index != -1 ){
			// The last block may be short, e.g. count 45 and index 40 gives length 5.
			int last = _directory.count() - ret._index;
			if( last < MAX_CONTENT_QUERY_COUNT ){
				ret._length = last;
			}else{
				ret._length = MAX_CONTENT_QUERY_COUNT;
			}
		}
		return ret;
	}
	protected void requestResult(boolean success, int at, ArrayList<NetUsbContent> contents){
		// at is expected to be a block start as returned by nextBlockRange.
		int blk = (at/MAX_CONTENT_QUERY_COUNT);
		int pos = blk >> 3;
		int bit = 1 << (blk & 0x7);
		if( pos < _arraySize ){
			int set = _loadingBits.get(pos);
			set = (set & ~bit) & 0xff;
			_loadingBits.set(pos, set);
			if( success ){
				set = (_completeBits.get(pos)|bit)&0xff;
				_completeBits.set(pos, set);
			}
		}
		// Contents are stored even when at lies beyond the bit arrays.
		if( success ){
			_directory.setBlockContents(contents, at);
		}
	}
	/**
	 * Sizes stay as computed from the count at creation.
	 */
	protected void reset(){
		for( int i = 0; i < _arraySize; ++i ){
			_loadingBits.set(i, 0);
			_completeBits.set(i, 0);		
		}
	}
	// index of the lowest clear bit in a nibble
	private static final int LOWEST_CLEAR_BIT[] = {
		0, 1, 0, 2, 0, 1, 0, 3,
		0, 1, 0, 2, 0, 1, 0
	};
}
