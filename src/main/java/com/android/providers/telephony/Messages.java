/*
 * Puts the parts of an MMS message in the order in which the message's SMIL document presents
 * them, and returns their row ids in that order. The constructor first copies the part cursor into
 * PartRecord objects. analyze then parses the SMIL body into Model entries, one per media element
 * in each <par> slide. It sorts them by slide and then by media type, numbers them, and matches
 * each part to a model by content id or by name. Parts are stably sorted by that number, and parts
 * with no matching model go last. queryPartContents supplies a cursor with exactly the columns the
 * constructor reads.
 */
package com.android.providers.telephony;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Messages implements BaseColumns{

	public static class PartOrderFinder {
		private static final String[] PART_CONTENTS_PROJECT = new String[] {
			_ID,
			"cid",
			"name",
			"fn",
			"cl" };

		private final String mSmilDocument;
		private final PartRecord[] mPartRecords;
		/**
		 * Set by parseModel before any Model is typed. It decides whether text gets type 2 or type
		 * 0, so text sorts after images when this is true and before them when it is false.
		 */
		private boolean mIsLayoutBottom;
		private MmsSmsProvider.TimeChecker mTimeChecker = new MmsSmsProvider.TimeChecker();

		public PartOrderFinder(String smilDocument, Cursor cursor) {
			mSmilDocument = smilDocument;
			mPartRecords = toPartRecords(cursor);
		}

		private PartRecord[] toPartRecords(Cursor partCursor) {
			// The array is sized from getCount, and the cursor is rewound to -1, so records always
			// start from the first row whatever the cursor's earlier position. The cursor is not
			// closed here.
			PartRecord[] result = new PartRecord[partCursor.getCount()];
			int i = 0;
			final int col__ID = partCursor.getColumnIndexOrThrow(_ID);
			final int colCI = partCursor.getColumnIndexOrThrow("cid");
			final int colName = partCursor.getColumnIndexOrThrow("name");
			final int colFN = partCursor.getColumnIndexOrThrow("fn");
			final int colCL = partCursor.getColumnIndexOrThrow("cl");

			partCursor.moveToPosition(-1);
			while (partCursor.moveToNext()) {
				result[i++] = new PartRecord(partCursor.getLong(col__ID), partCursor.getString(colCI),
					partCursor.getString(colName), partCursor.getString(colFN),
					partCursor.getString(colCL));
			}
			return result;
		}

		/**
		 * The result has one id per cursor row. parseModel must run before matching because it
		 * assigns the orders that the matching reads.
		 */
		public long[] analyze() {
			mTimeChecker.start();

			ArrayList<Model> modelArrayList = parseModel();
			long[] result = matchModelAndPart(modelArrayList, mPartRecords);

			String elapsed = mTimeChecker.end();
			Log.d("TP/PartOrderFinder", "partOrder : Analayze done," + elapsed);

			return result;
		}

		private ArrayList<Model> parseModel() {
			// Lowercasing makes every tag and attribute search case-insensitive. It also
			// lowercases the src values, which is why isMatch compares with equalsIgnoreCase.
			String smilDocumentLower = mSmilDocument.toLowerCase();
			mIsLayoutBottom = isLayoutBottom(smilDocumentLower);
			int bodyStart = smilDocumentLower.indexOf("<body");
			int bodyEnd = smilDocumentLower.indexOf("</body>");
			// With no body, or an end tag before the start tag, the body is empty. No models are
			// produced, every part is unmatched, and the parts keep their cursor order.
			String body = (bodyStart == -1 || bodyEnd < bodyStart) ? ""
					: smilDocumentLower.substring(bodyStart, bodyEnd);
			// Each chunk ending at </par> counts as one slide, and its array position becomes
			// slideIndex.
			String[] strPars = body.split("</par>");
			int parCount = strPars.length;
			ArrayList<Model> modelArrayList = new ArrayList<Model>();
			for (int slideIndex = 0; slideIndex < parCount; slideIndex++) {
				String par = strPars[slideIndex].trim();
				// Splitting on "/>" makes each self-closing element one candidate model. For
				// example, <img src="a.jpg"/><text src="t.txt"/> gives two candidates.
				String models[] = par.split("/>");
				for (String strModel : models) {
					if (TextUtils.isEmpty(strModel)) {
						continue;
					}

					int modelType = Model.getType(strModel, mIsLayoutBottom);
					if (modelType == -1) {
						continue;
					}

					Model model = new Model(modelType, 
							getValueFromAttribute(strModel, "src", 0),
							slideIndex);
					modelArrayList.add(model);
				}
			}

			// Collections.sort is stable, so models with the same slide and the same type keep
			// their document order.
			Collections.sort(modelArrayList, Model.COMPARATOR);

			// A model's order is its position after sorting: slide 0's models get 0, 1, ... before
			// slide 1's.
			int i = 0;
			for (Model model : modelArrayList) {
				model.setOrder(i++);
			}

			return modelArrayList;
		}

		private long[] matchModelAndPart(ArrayList<Model> modelArrayList, PartRecord[] partRecords) {
			long[] result = new long[partRecords.length];
			final int[] orders = new int[partRecords.length];
			ArrayList<Integer> positions = new ArrayList<Integer>(partRecords.length);

			// Parts without a matching model are placed after all matched ones
			int unmatchedIndex = modelArrayList.size();
			for (int i = 0; i < partRecords.length; i++) {
				PartRecord partRecord = partRecords[i];
				Model matchModel = null;
				// The first model in sorted order wins. Several parts can match the same model and
				// share its order, and the stable sort below then keeps their cursor order.
				for (Model model : modelArrayList) {
					if (isMatch(partRecord, model.src)) {
						matchModel = model;
						break;
					}
				}
				if (matchModel != null) {
					orders[i] = matchModel.getOrder();
				} else {
					orders[i] = unmatchedIndex++;
				}
				positions.add(i);
			}

			Collections.sort(positions, new Comparator<Integer>() {
				public int compare(Integer object1, Integer object2) {
					int order1 = orders[object1];
					int order2 = orders[object2];
					return order1 < order2 ? -1 : (order1 == order2 ? 0 : 1);
				}
			});

			for (int i = 0; i < positions.size(); i++) {
				result[i] = partRecords[positions.get(i)]._id;
			}

			return result;
		}

		private static boolean isMatch(PartRecord partRecord, String modelSrc) {
			boolean result;
			// A "cid:" reference is wrapped in angle brackets before it is compared with the
			// part's cid: "cid:img1" becomes "<img1>". Any other src is compared with name, fn and
			// cl.
			if (modelSrc.startsWith("cid:")) {
				String modelCid = "<" + modelSrc.substring("cid:".length()) + ">";
				result = modelCid.equalsIgnoreCase(partRecord.cid);
			} else {
				result = modelSrc.equalsIgnoreCase(partRecord.name)
					|| modelSrc.equalsIgnoreCase(partRecord.fn)
					|| modelSrc.equalsIgnoreCase(partRecord.cl);
			}
			return result;
		}

		/**
		 * Walks each <region element and stops at the first one whose span contains the quoted
		 * word "text". It reads that region's top value, and a top greater than 0 means the text
		 * is laid out at the bottom. When no such region exists, the method returns true.
		 */
		private boolean isLayoutBottom(String smilDocumentLower) {
			Log.d("TP/PartOrderFinder", "partOrder : isLayoutBottom start");
			for (int regionStart = 0;; regionStart += "<region".length()) {
				regionStart = smilDocumentLower.indexOf("<region", regionStart);
				if (regionStart == -1) {
					Log.d("TP/PartOrderFinder", "partOrder : failed to find regionStart");
					break;
				}

				// A region ends at its first "/>", or at "</region>" when no "/>" follows.
				int regionEnd = smilDocumentLower.indexOf("/>", regionStart);
				if (regionEnd == -1) {
					regionEnd = smilDocumentLower.indexOf("</region>", regionStart);
				}
				if (regionEnd == -1) {
					Log.e("TP/PartOrderFinder", "partOrder : failed to find regionEnd");
					break;
				}

				int indexId = smilDocumentLower.indexOf("\"text\"", regionStart);
				if (indexId > -1 && indexId < regionEnd) {
					String topValue = getValueFromAttribute(smilDocumentLower, "top", regionStart);
					int value = Integer.valueOf(stripNonDigit(topValue));
					Log.d("TP/PartOrderFinder", "partOrder : isLayoutBottom end:found text region");
					return value > 0;
				}
			}
			Log.d("TP/PartOrderFinder", "partOrder : isLayoutBottom end: unable to find text region");
			return true;
		}

		private String stripNonDigit(String str) {
			// Keeps digits and minus signs, so "50%" becomes "50" and "-10px" becomes "-10".
			return str.replaceAll("[^0-9-]", "");
		}

		// Returns the quoted value of attribute="..." found at or after start
		private String getValueFromAttribute(String target, String attribute, int start) {
			int valueStart = target.indexOf(attribute + "=\"", start);
			// The offset 2 skips the =" that follows the attribute name. For src="a.jpg", the
			// value starts 5 characters after the match and ends at the next quote, giving
			// "a.jpg".
			int valueEnd = target.indexOf("\"", valueStart + attribute.length() + 2);
			return target.substring(valueStart + attribute.length() + 2, valueEnd);
		}

		public static class PartRecord {
			long _id;
			String cid;
			String name;
			String fn;
			String cl;

			public PartRecord(long _id, String cid, String name, String fn, String cl) {
				super();
				this._id = _id;
				this.cid = getStringFromEncodedString(cid);
				this.name = name;
				this.fn = fn;
				this.cl = getStringFromEncodedString(cl);
			}

			/**
			 * Reinterprets the string's ISO-8859-1 characters as UTF-8 bytes. A null input stays
			 * null, and if an encoding is unsupported the input is returned unchanged.
			 */
			private String getStringFromEncodedString(String cidParam) {
				String str = null;
				try {
					if (cidParam != null) {
						byte[] cidbytes = cidParam.getBytes("iso-8859-1");
						str = new String(cidbytes, "utf-8");
					}
				} catch (UnsupportedEncodingException e) {
					Log.e("TP/PartOrderFinder", "partOrder : " + e.getMessage());
					str = cidParam;
				}
				return str;
			}
		}

		/**
		 * Returns the part rows of message mid, leaving out the SMIL part itself. The projection
		 * supplies the five columns that toPartRecords requires.
		 */
		public static Cursor queryPartContents(SQLiteDatabase db, long mid) {
			return db.query(
					"part",
					PART_CONTENTS_PROJECT,
					"mid = ? AND ct <> 'application/smil'",
					new String[] {
						String.valueOf(mid)
					},
					null,
					null,
					null);
		}

		public static class Model {
			/**
			 * Stays -1 until parseModel numbers the sorted models.
			 */
			private int mOrder = -1;

			private int type;
			String src;
			int slideIndex;

			public Model(int _type, String _src, int _slideIndex) {
				super();
				this.type = _type;
				this.src = _src;
				this.slideIndex = _slideIndex;
			}

			public int getOrder() {
				return mOrder;
			}

			public void setOrder(int value) {
				mOrder = value;
			}

			/**
			 * The checks run in priority order, so an element containing both <img and <audio is
			 * typed 1. Within a slide, the values rank top text 0, image or video 1, bottom text 2
			 * and audio 3, and -1 means the element is ignored.
			 */
			public static int getType(String strModel, boolean isLayoutBottom) {
				if (strModel.indexOf("<img") != -1 || strModel.indexOf("<video") != -1) {
					return 1;
				} else {
					if (strModel.indexOf("<audio") != -1) {
						return 3;// audio
					} else {
						if (strModel.indexOf("<text") != -1) {
							if (isLayoutBottom) {
								return 2;// textBottom
							} else {
								return 0;// text
							}
						}
					}
				}
				return -1;
			}

			public String toString() {
				return "type(" + this.type + ")," + "src(" + this.src + ")," + "slideIndex("
						+ this.slideIndex + ")";
			}

			/**
			 * Orders by slideIndex first and uses type only to break ties within a slide.
			 */
			protected static final Comparator<Model> COMPARATOR = new Comparator<Model>() {
				public int compare(Model object1, Model object2) {
					int type1;
					int type2;
					if (object1.slideIndex == object2.slideIndex) {
						type1 = object1.type;
						type2 = object2.type;
						return type1 < type2 ? -1 : (type1 == type2 ? 0 : 1);
					}

					type1 = object1.slideIndex;
					type2 = object2.slideIndex;
					return type1 < type2 ? -1 : (type1 == type2 ? 0 : 1);
				}
			};
		}
	}
}
