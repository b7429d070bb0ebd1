/*
 * Downloads the sound files listed by the server into app-private storage while a progress dialog
 * counts the bytes received. doInBackground fetches game/manageapi/filelist from params[0] with
 * the configured headers and compares it to the SOUNDFILE_BACKUP list in user_pref. Files already
 * held at the same version are skipped, local files no longer listed are deleted, and the rest are
 * streamed to disk. The backup is rewritten after each saved file, and it is replaced by the full
 * server list only when every download succeeds. configure must be called before execute, because
 * headers and callback are read unconditionally.
 */
package info.zenberex.fwe.buradomi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import common.AppHelper;
import common.FileEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SoundFileDownloader extends AsyncTask<String, Integer, Boolean> {

	/**
	 * The default onFinished is empty; a subclass overrides it to receive the result on the UI
	 * thread.
	 */
	public static class DownloadCallback {
		public void onFinished(Boolean result) {
		}
	}
	
	MainActivity activity = null;
    private DownloadCallback callback;
	ProgressDialog progressDialog = null;
	private Map<String, String> headers;

	/**
	 * The cast fails unless act is a MainActivity, which supplies readStream, file storage and
	 * preferences.
	 */
	public SoundFileDownloader(Activity act) {
		activity = (MainActivity) act;
	}

	/**
	 * Returns null when the JSON cannot be parsed; the caller then ends the task.
	 */
	List<FileEntry> parseFileList(String stream) {
		Gson gson = new Gson();
		try
		{
			return gson.fromJson(stream, new TypeToken<ArrayList<FileEntry>>(){}.getType());

		} catch (JsonSyntaxException e) {
			AppHelper.log("Json Convert Error: JsonSyntaxException");
		} catch (JsonParseException e) {
			AppHelper.log("Json Convert Error: JsonParseException");
		}
		return null;
	}

    @Override
    protected Boolean doInBackground(String... params) {
		// listData stays empty unless the list request returns 200. An empty list ends the task
		// with true, as does a parse failure.
		String listData = "";
		HttpURLConnection con = null;
		SharedPreferences pref = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);

		Gson gson = new Gson();
			// ファイルリスト取得
			try {

				// params[0] must end with a slash, since the path is appended directly.
				URL listUrl = new URL(params[0] + "game/manageapi/filelist");
				con = (HttpURLConnection) listUrl.openConnection();
				// ヘッダ情報の追加
				for(String key : headers.keySet()){
					con.addRequestProperty(key, headers.get(key));
				}
				con.connect();
				int responseCode = con.getResponseCode();

				if( responseCode == HttpURLConnection.HTTP_OK){
					InputStream is = con.getInputStream();
					listData = activity.readStream(is);
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if( con != null){
					con.disconnect();
				}
			}

			if (listData.length() == 0) {
				//文字列がないのは異常時
				AppHelper.log("ファイルリストが空です");
				return true;
			}

			//ファイルリストに基づき再ダウンロード判定処理を行う
			AppHelper.log("FileList: " + listData);
			//ダウンロード対象を決定する
			Type type = new TypeToken<ArrayList<FileEntry>>(){}.getType();
			List<FileEntry> fileList = parseFileList(listData);

			if(fileList == null){
				//JSON変換エラー
				AppHelper.log("ファイルリストJSON変換エラー");
				return true;
			}

			// Each size must be a decimal integer string. For example, sizes 300 and 200 give 500,
			// and a backed-up match at the same version subtracts its own size.
			int goalSize = 0;
			for(FileEntry fe : fileList) {
				goalSize += Integer.parseInt(fe.size);
			}

			List<FileEntry> needDownloadList = new ArrayList<>(fileList);

			//Preferenceの中身と比較
			List<FileEntry> backupList = gson.fromJson(pref.getString("SOUNDFILE_BACKUP", null), type);
			// Each backed-up entry either matches a listed file by name and version, which removes
			// that file from the downloads, or it has its local file deleted and is dropped from
			// the backup.
			if(backupList != null){
				Iterator<FileEntry> iterator = backupList.iterator();
				while (iterator.hasNext()) {
					FileEntry entry = iterator.next();
					//ダウンロード不要判定し、対象でなければ削除
					Boolean isRemove = true;
					for(int j = 0; j < needDownloadList.size();j++){
						FileEntry fe = needDownloadList.get(j);
						if(entry.fileName.equals(fe.fileName) && entry.version.equals(fe.version)) {
							//ファイル名、バージョンが同じため処理しない
							needDownloadList.remove(fe);
							isRemove = false;
							goalSize -= Integer.parseInt(fe.size);
						}
					}
					if(isRemove){
						//旧ファイルの削除
						activity.deleteFile(entry.fileName);
						iterator.remove();
					}
				}
			}else{
				backupList = new ArrayList<>();
			}

			//整合性検証用リスト作成と保存
			SharedPreferences.Editor editor = pref.edit();
			// Saving the pruned backup before downloading keeps it matching the files just deleted
			// if the task stops partway.
			editor.putString("SOUNDFILE_BACKUP", gson.toJson(backupList));
			editor.apply();

			// プログレスダイアログの表示
			AppHelper.log("ダウンロードサイズ： " + goalSize);
			// Nothing left to fetch ends the run as success without using the progress bar.
			if(goalSize == 0){
				return true;
			}
			// The bar counts bytes: its maximum is the total size still to download, and each
			// chunk read is published as an increment.
			progressDialog.setMax(goalSize);
			Boolean isSuccess = true;
			//ファイルのダウンロード
			for(FileEntry entry : needDownloadList) {
				try {
					URL file = new URL(entry.url);
					String newFileName = entry.fileName;

					con = (HttpURLConnection) file.openConnection();
					con.connect();
					// A non-200 reply keeps the entry out of the backup and fails the run.
					int responseCode = con.getResponseCode();

					// HTTP 200の場合のみ保存
					if (responseCode == HttpURLConnection.HTTP_OK) {
						//一部ずつ保存する
						InputStream input = con.getInputStream();
						DataInputStream dataInput = new DataInputStream(input);
						//出力ファイルを生成
						FileOutputStream output = activity.openFileOutput(newFileName, Context.MODE_PRIVATE);
						DataOutputStream dataOutputStream = new DataOutputStream(output);
						// 書き出し用バッファ
						byte[] buffer = new byte[1024];
						long total = 0;
						int readSize = 0;
						while ((readSize = dataInput.read(buffer)) != -1) {
							total += readSize;
							// プログレスバーの進捗を更新
							publishProgress(readSize);
							// ファイルを書き出し
							dataOutputStream.write(buffer, 0, readSize);
						}
						// close動作
						dataInput.close();
						output.close();
						input.close();

						// Recording each file as soon as it is written means a later run skips it,
						// even if other downloads in this run fail.
						backupList.add(entry);
						//整合性検証用リスト作成と保存
						editor.putString("SOUNDFILE_BACKUP", gson.toJson(backupList));
						editor.apply();
					} else {
						isSuccess = false;
					}
				} catch (IOException e) {
					AppHelper.log("ダウンロードエラー: " + entry.fileName);
					e.printStackTrace();
					isSuccess = false;
				} finally {
					if( con != null){
						con.disconnect();
					}
				}
			}

			// Only a fully successful run stores the server list as is; otherwise the backup keeps
			// just the files saved so far.
			if(isSuccess){
				//整合性検証用リスト作成と保存
				editor.putString("SOUNDFILE_BACKUP", gson.toJson(fileList));
				editor.apply();
			}

			return isSuccess;

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // プログレスバーの値を変更
        progressDialog.incrementProgressBy(progress[0]);
    }
    
    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // 進捗を示すダイアログが表示されていたら停止
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The callback gets false if any listed file failed and true otherwise, including when the
        // list could not be fetched or parsed.
        callback.onFinished(isSuccess);

    }

	public void configure(final DownloadCallback cb, Map<String, String> hd) {

        callback = cb;
		headers = hd;
    }
    
    @Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the dialog exists by the time progress
		// is published.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("Now Loading...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);
		}
		progressDialog.show();
    }
}
