/*
 * Hands out consumer group ids as decimal strings that cycle from 0 to the partition count minus
 * 1. A partition count of zero or less falls back to 6.
 */
package com.welmerex.psd.seer.dbhelper.kafkahelper.bean;

/**
 * 消费者组名生成器
 * */
public class GroupidGener {

	private int _partion_num = 6;

	private int _current_partion_index = 0;


	public GroupidGener () {
		/**
		 * nothing to do
		 * */
	}

	public GroupidGener (String groupid , int partion_num) {

		this._partion_num =  partion_num;

		if( partion_num <= 0 ) {
			this._partion_num =  6;
		}
	}


	public GroupidGener (int partion_num) {
		this._partion_num =  partion_num;

		if( partion_num <= 0 ) {
			this._partion_num =  6;
		}
	}


	/**
	 * The index is read before it is incremented, and it wraps to 0 once it reaches the count, so
	 * with a count of 3 the calls return "0", "1", "2", then "0" again.
	 */
	public String getNextGroupid() {
		// cycles through 0 .. _partion_num - 1

		int index = _current_partion_index++;

		if(_current_partion_index >= _partion_num) {
			_current_partion_index = 0;
		}

		return String.valueOf(index);

	}
}
