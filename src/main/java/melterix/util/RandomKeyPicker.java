/*
 * Returns one of the four apiKeys entries, picked uniformly by a Random seeded with the current
 * time.
 */
package melterix.util;

import java.util.Random;

public class RandomKeyPicker {
	static String []apiKeys = {
		"YOUR_API_KEY_1",
		"YOUR_API_KEY_2",
		"YOUR_API_KEY_3",
		"YOUR_API_KEY_4"
	};
	
	public static String randomKey(){
		Random rand = new Random(System.currentTimeMillis());
		return apiKeys[rand.nextInt(apiKeys.length)];
	}
}
