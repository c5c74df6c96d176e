/*
 * Records camera frames into AVI segments encoded as MJPEG with FFmpegFrameRecorder, then joins
 * them into one file when recording stops. Each start or resume opens a new segment file, and each
 * pause closes the current recorder. On stop, the external ffmpeg program concatenates the
 * segments and can convert the result to MP4. While a segment is open, a daemon thread captures
 * microphone audio, timestamps it against a nanoTime base stored in CameraModel, and writes to the
 * recorder while holding the recorder's lock. A second daemon thread refreshes the elapsed-time
 * display once per second. The fields totalRecordTime, currentSegmentStartTime and videoSegments
 * are shared between the caller's thread and these threads.
 */
package lljh.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

import lljh.common.DialogUtil;
import lljh.common.FileUtil;
import lljh.model.CameraModel;
import lljh.model.ResourceModel;
import lljh.model.VideoSettings;
import lljh.view.VideoView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

/**
 * 录制服务
 */
public class RecordingService {
	private static final Logger logger = LogManager.getLogger(RecordingService.class);

	private final CameraModel cameraModel;
	private final VideoSettings videoSettings;
	/**
	 * Stays null until setVideoView is called; the timer thread checks it before each update.
	 */
	private VideoView videoView;

	// 录制时间相关
	private long totalRecordTime = 0;
	/**
	 * Wall-clock milliseconds at which the open segment began; pauseRecording, stopRecording and
	 * the timer thread subtract it from the current time.
	 */
	private long currentSegmentStartTime = 0;
	/**
	 * Holds one file per start or resume, in recording order; the concat list is written in this
	 * order, and the list is cleared on stop.
	 */
	private List<File> videoSegments = new ArrayList<>();

	public RecordingService(CameraModel cameraModel, VideoSettings videoSettings) {
		this.cameraModel = cameraModel;
		this.videoSettings = videoSettings;
	}

	/**
	 * 开始录制（零编码AVI）
	 */
	private void startRecording() {
		// Without a grabber nothing is recorded: the status is set, no segment is added and the
		// recording flag stays false.
		if (cameraModel.getGrabber() == null) {
			cameraModel.statusProperty().set(ResourceModel.getResourceString("error.start.camera.first"));
			return;
		}

		try {
			// 强制使用AVI格式
			String format = "avi";

			// The file is added to the segment list before the recorder starts, so a failed start
			// must remove it again (see below).
			File file = FileUtil.getFileSavePath(videoSettings.getSavePath(), "recording", format);
			videoSegments.add(file);
			cameraModel.currentVideoFileProperty().set(file);

			// 获取摄像头实际参数
			double frameRate = cameraModel.getGrabber().getFrameRate();
			// A grabber that reports 0 or a negative rate falls back to the configured rate; the
			// chosen rate is then written back to the settings.
			if (frameRate <= 0) {
				frameRate = videoSettings.getFrameRate();
			}

			// 同时更新录制设置的帧率
			videoSettings.setFrameRate(frameRate);

			// Odd sizes are rounded down by one pixel, so 641x481 becomes 640x480.
			int width = cameraModel.getGrabber().getImageWidth();
			int height = cameraModel.getGrabber().getImageHeight();

			// 确保尺寸是编码器要求的偶数
			if (width % 2 != 0)
				width--;
			if (height % 2 != 0)
				height--;

			logger.info("开始录制（零编码AVI），帧率: " + frameRate + "fps，分辨率: " + width + "x" + height);

			// 创建录制器 - 直接使用摄像头参数
			FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file.getAbsolutePath(), width, height);

			// AVI录制配置
			recorder.setFormat("avi");
			recorder.setFrameRate(frameRate);
			recorder.setImageWidth(width);
			recorder.setImageHeight(height);

			// 视频编码器 MJPEG
			recorder.setVideoCodec(avcodec.AV_CODEC_ID_MJPEG);
			// 设置较高的视频质量
			recorder.setVideoQuality(2);

			// 音频设置（如果需要）
			if (!cameraModel.isMicrophoneDisabled()) {
				// These are starting values; once the microphone line opens, the audio thread
				// replaces channels, rate and sample format with the line's own format.
				recorder.setAudioChannels(2); // 立体声
				recorder.setSampleRate(44100);
				recorder.setAudioCodec(avcodec.AV_CODEC_ID_PCM_S16LE); // PCM 16位小端
				recorder.setSampleFormat(avutil.AV_SAMPLE_FMT_S16); // 16位
			} else {
				// Zero channels means the recorder is built with no audio stream.
				recorder.setAudioChannels(0);
			}

			// 启动录制器（失败时释放录制器，并从分段列表中去掉这个未写入的文件）
			try {
				recorder.start();
			} catch (FrameRecorder.Exception e) {
				recorder.release();
				videoSegments.remove(file);
				throw e;
			}

			// The recorder is stored and the clock and timestamp counters are reset before the
			// flags are set, so the audio thread started below reads this segment's base time.
			cameraModel.setRecorder(recorder);
			// 使用纳秒作为统一参考时钟
			long recordingStartNanos = System.nanoTime();
			cameraModel.setRecordingStartTimestamp(recordingStartNanos);
			cameraModel.resetVideoTimestampMicros();
			cameraModel.resetAudioTimestampMicros();
			cameraModel.isRecordingProperty().set(true);
			cameraModel.isRecordingPausedProperty().set(false);

			logger.info("录制器已启动，统一参考时钟基准: " + recordingStartNanos);

			// 开始计时
			currentSegmentStartTime = System.currentTimeMillis();
			startTimeUpdateThread();

			// 开始音频采集
			startAudioVideoCapture();

			cameraModel.statusProperty()
					.set(String.format(ResourceModel.getResourceString("status.recording.started"), file.getName()));

		} catch (FrameRecorder.Exception e) {
			// Only FrameRecorder.Exception is caught here; other runtime exceptions pass to the
			// caller.
			DialogUtil.showErrorDialog(ResourceModel.getResourceString("error.recording.start") + e.getMessage());
			logger.error("录制启动失败: ", e);
		}
	}

	/**
	 * 暂停录制
	 */
	private void pauseRecording() {
		// Does nothing when no segment is open.
		if (cameraModel.getRecorder() == null)
			return;

		try {
			// stop() writes the trailer outside the recorder's own lock. Holding that lock here, as
			// the audio and video threads do around record(), keeps them from writing meanwhile.
			FrameRecorder recorder = cameraModel.getRecorder();
			synchronized (recorder) {
				recorder.stop();
			}
		} catch (FrameRecorder.Exception e) {
			// 已写入的数据会保留在文件中，此处仅释放资源
			logger.warn("暂停录制时 stop() 异常（已写入的帧不受影响）: " + e.getMessage());
		} finally {
			try {
				// Runs even when stop() threw, so the native recorder is always released and
				// cleared.
				cameraModel.getRecorder().release();
			} catch (Exception e) {
				logger.warn("释放录制器异常: " + e.getMessage());
			}
			// With the recorder null, the audio thread's check before each write fails, so no
			// frame reaches the closed file.
			cameraModel.setRecorder(null);

			// 保存当前分段时间
			long segmentTime = System.currentTimeMillis() - currentSegmentStartTime;
			totalRecordTime += segmentTime;

			logger.info("暂停录制，分段时长: " + segmentTime + "ms");
			logger.info("总录制时间: " + totalRecordTime + "ms");

			// Setting the paused flag ends both the audio loop and the timer loop.
			cameraModel.isRecordingPausedProperty().set(true);
			cameraModel.statusProperty().set("录制已暂停");
		}
	}

	/**
	 * 恢复录制
	 */
	private void resumeRecording() {
		// 重新开始录制，使用新的分段文件
		startRecording();
	}

	/**
	 * 停止录制
	 */
	public void stopRecording() {
		// Cleared first so the audio and timer loops see the stop and exit.
		cameraModel.isRecordingProperty().set(false);

		// 先暂停再停止（如果当前不是暂停状态）
		if (!cameraModel.isRecordingPausedProperty().get() && cameraModel.getRecorder() != null) {
			pauseRecording(); // 这会停止当前分段并计算时间
		}

		// Runs only when a recorder is still set after the step above.
		if (cameraModel.getRecorder() != null) {
			try {
				cameraModel.getRecorder().stop();
			} catch (FrameRecorder.Exception e) {
				// stop() 可能因资源清理异常，但已写入的视频数据仍在文件中
				logger.warn("停止录制时 stop() 异常: " + e.getMessage());
			} finally {
				try {
					cameraModel.getRecorder().release();
				} catch (Exception e) {
					logger.warn("释放录制器异常: " + e.getMessage());
				}
				cameraModel.setRecorder(null);
			}
		}

		// Set for a recording that wrote segments, whether its recorder was closed here or already
		// by pauseRecording above.
		if (!videoSegments.isEmpty() && cameraModel.currentVideoFileProperty().get() != null) {
			cameraModel.statusProperty().set(String.format(
					ResourceModel.getResourceString("status.recording.saved"),
					cameraModel.currentVideoFileProperty().get().getName()));
		}

		// 如果当前还有未保存的分段时间，加上它
		long segmentTime = System.currentTimeMillis() - currentSegmentStartTime;
		totalRecordTime += segmentTime;

		// 合并视频片段（如果多个）
		mergeVideoSegments();

		// 重置状态
		cameraModel.isRecordingPausedProperty().set(false);
		// Reset only after merging, so the next start begins counting from zero with an empty
		// segment list.
		totalRecordTime = 0;
		videoSegments.clear();
	}

	/**
	 * 切换录制状态
	 */
	public void toggleRecording() {
		// Three cases: not recording starts a new recording, recording pauses it, and paused
		// resumes it with a new segment file.
		if (cameraModel.isRecordingProperty().get()) {
			if (cameraModel.isRecordingPausedProperty().get()) {
				// 从暂停状态恢复
				resumeRecording();
			} else {
				// 暂停录制
				pauseRecording();
			}
		} else {
			// 开始新录制
			startRecording();
		}
	}

	/**
	 * 合并视频片段
	 */
	private void mergeVideoSegments() {
		// With zero segments nothing happens. With one segment no concat is run, and the file is
		// converted only when MP4 is selected.
		if (videoSegments.size() <= 1) {
			// 只有一个片段，不需要合并
			if (videoSegments.size() == 1) {
				File resultFile = videoSegments.get(0);

				// 检查是否需要转换为MP4
				if ("mp4".equalsIgnoreCase(videoSettings.getFormat())) {
					resultFile = convertAviToMp4(resultFile);
				}

				// 重要：更新currentVideoFileProperty为最终文件
				cameraModel.currentVideoFileProperty().set(resultFile);
			}
			return;
		}

		try {
			// 创建文件列表
			File listFile = new File(System.getProperty("java.io.tmpdir"), "filelist.txt");
			try (PrintWriter writer = new PrintWriter(listFile, "UTF-8")) {
				for (File segment : videoSegments) {
					// Escapes single quotes in the concat list syntax, so /v/it's.avi is written
					// as file '/v/it'\''s.avi'.
					writer.println("file '" + segment.getAbsolutePath().replace("'", "'\\''") + "'");
				}
			}

			// 合并后的文件首先保存为AVI
			File mergedAviFile = FileUtil.getFileSavePath(videoSettings.getSavePath(), "final_video", "avi");

			// 构建FFmpeg命令
			List<String> command = new ArrayList<>();
			// Passed as an argument list, not through a shell, so paths with spaces need no extra
			// quoting.
			command.add(cameraModel.getFFmpegPath());
			command.add("-f");
			command.add("concat");
			command.add("-safe");
			// "-safe 0" lets the concat demuxer accept the absolute paths written in the list.
			command.add("0");
			command.add("-i");
			command.add(listFile.getAbsolutePath());
			command.add("-c");
			command.add("copy"); // 直接复制流，不重新编码
			command.add("-y");
			command.add(mergedAviFile.getAbsolutePath());

			logger.info("执行FFmpeg命令: " + String.join(" ", command));

			int exitCode = runFFmpeg(command);

			// A nonzero exit reaches the catch below, which keeps the segments and the list file
			// on disk.
			if (exitCode != 0) {
				logger.error("FFmpeg合并失败，退出码: " + exitCode);
				throw new Exception("FFmpeg合并失败，退出码: " + exitCode);
			}

			// 清理临时文件
			for (File segment : videoSegments) {
				// Segments are deleted only after a successful concat.
				segment.delete();
			}
			listFile.delete();

			logger.info("视频合并完成: " + mergedAviFile.getName());

			// 检查是否需要转换为MP4
			if ("mp4".equalsIgnoreCase(videoSettings.getFormat())) {
				File mp4File = convertAviToMp4(mergedAviFile);
				cameraModel.currentVideoFileProperty().set(mp4File);
			} else {
				// 直接更新为AVI文件
				cameraModel.currentVideoFileProperty().set(mergedAviFile);
			}

		} catch (Exception e) {
			// On failure, currentVideoFile still points at the last segment file.
			DialogUtil.showErrorDialog("合并视频时出错: " + e.getMessage());
			logger.error("合并视频时出错: ", e);
		}
	}

	/**
	 * AVI转MP4（成功后移除原AVI文件）
	 */
	private File convertAviToMp4(File aviFile) {
		// A missing file is returned unchanged, so callers always get a usable reference.
		if (aviFile == null || !aviFile.exists()) {
			logger.warn("AVI文件不存在，跳过MP4转换");
			return aviFile;
		}

		String aviPath = aviFile.getAbsolutePath();
		// Swaps the extension, so /v/final_video.avi becomes /v/final_video.mp4.
		String mp4Path = aviPath.substring(0, aviPath.lastIndexOf('.')) + ".mp4";
		File mp4File = new File(mp4Path);

		try {
			List<String> command = new ArrayList<>();
			command.add(cameraModel.getFFmpegPath());
			command.add("-i");
			command.add(aviFile.getAbsolutePath());
			command.add("-c:v");
			command.add("libx264");
			command.add("-preset");
			command.add("fast");
			
			// Example: a setting of 2000 gives "-b:v 2000k", "-maxrate 2400k" and "-bufsize
			// 4000k".
			int videoBitrateKbps = videoSettings.getMp4Bitrate();
			command.add("-b:v");
			command.add(videoBitrateKbps + "k");
			command.add("-maxrate");
			command.add((int)(videoBitrateKbps * 1.2) + "k");
			command.add("-bufsize");
			command.add((videoBitrateKbps * 2) + "k");
			command.add("-crf");
			command.add("28");
			command.add("-pix_fmt");
			command.add("yuv420p");
			command.add("-movflags");
			command.add("+faststart");
			command.add("-c:a");
			command.add("aac");
			command.add("-b:a");
			command.add("128k");
			command.add("-y");
			command.add(mp4File.getAbsolutePath());

			logger.info("开始AVI转MP4: " + aviFile.getName() + " -> " + mp4File.getName());
			logger.info("执行FFmpeg命令: " + String.join(" ", command));

			int exitCode = runFFmpeg(command);
			// Success needs exit code 0 and a non-empty output file; only then is the AVI deleted.
			if (exitCode == 0 && mp4File.exists() && mp4File.length() > 0) {
				// 转换成功：删除原AVI文件
				aviFile.delete();
				logger.info("MP4转换完成: " + mp4File.getName() + " (大小: " + mp4File.length() + " bytes)");
				return mp4File;
			} else {
				// 转换失败：保留AVI文件
				logger.error("MP4转换失败，退出码: " + exitCode + "，保留原始AVI文件");
				// An empty output file is removed so that it is not mistaken for a finished
				// conversion.
				if (mp4File.exists() && mp4File.length() == 0) mp4File.delete();
				return aviFile;
			}

		} catch (Exception e) {
			logger.error("AVI转MP4时出错: ", e);
			if (mp4File.exists() && mp4File.length() == 0) mp4File.delete();
			return aviFile;
		}
	}

	/**
	 * 运行FFmpeg命令，输出逐行写入日志，返回退出码（读完关闭；读取或等待出错时结束FFmpeg进程）
	 */
	private int runFFmpeg(List<String> command) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(command);
		// Merging stderr into stdout lets the single loop below drain all ffmpeg output, which
		// ffmpeg writes mostly to stderr, so the process cannot stall on a full pipe.
		pb.redirectErrorStream(true);
		Process process = pb.start();

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				logger.info("FFmpeg: " + line);
			}

			// waitFor is called only after output reaches end of stream, when the process has
			// closed its output.
			return process.waitFor();
		} finally {
			// Also runs when reading or waiting throws, so the ffmpeg process never outlives this
			// call.
			process.destroy();
		}
	}

	/**
	 * 启动音频采集线程
	 */
	private void startAudioVideoCapture() {
		// 如果禁用了麦克风，只录制视频
		if (cameraModel.isMicrophoneDisabled()) {
			logger.info("麦克风已禁用，不录制音频");
			return;
		}

		// 启动音频线程（使用统一时钟）
		if (cameraModel.getRecorder() != null && cameraModel.getRecorder().getAudioChannels() > 0) {
			Thread audioThread = new Thread(() -> {
				TargetDataLine line = null;
				try {
					// 获取音频格式
					AudioFormat audioFormat = findSupportedAudioFormat();

					// Without a usable format the thread ends, and the segment is recorded with
					// video only.
					if (audioFormat == null) {
						logger.warn("未找到支持的音频格式，跳过音频捕获");
						return;
					}

					DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat);

					if (!AudioSystem.isLineSupported(info)) {
						logger.warn("不支持音频格式: " + audioFormat);
						return;
					}

					// The line is opened and started before the recorder is adjusted, so the
					// recorder settings come from a format the device really accepted.
					line = (TargetDataLine) AudioSystem.getLine(info);
					line.open(audioFormat);
					line.start();

					// 调整音频参数以匹配FFmpegFrameRecorder
					adjustRecorderForAudioFormat(audioFormat);

					// 计算缓冲区大小：每次读取20ms的音频数据
					int samplesPerFrame = (int) (audioFormat.getSampleRate() * 0.02);
					int bytesPerSample = audioFormat.getSampleSizeInBits() / 8;
					int audioBufferSize = samplesPerFrame * audioFormat.getChannels() * bytesPerSample;

					byte[] audioBuffer = new byte[audioBufferSize];

					logger.info("音频捕获启动，缓冲区: " + audioBufferSize + " bytes");

					// 获取录制开始时间（纳秒），作为统一参考时钟
					long recordingStartNanos = cameraModel.getRecordingStartTimestamp();

					// Ends on stop or pause; resuming starts a fresh thread through
					// startRecording.
					while (cameraModel.isRecordingProperty().get() && !cameraModel.isRecordingPausedProperty().get()) {
						if (!line.isOpen()) {
							logger.warn("麦克风已断开，停止音频捕获");
							break;
						}

						// TargetDataLine.read blocks until the requested bytes arrive, so each
						// pass takes about 20 ms plus the sleep below.
						int bytesRead = line.read(audioBuffer, 0, audioBuffer.length);

						if (bytesRead > 0 && cameraModel.getRecorder() != null) {
							// 转换为short数组
							int sampleCount = bytesRead / bytesPerSample;
							ShortBuffer shortBuffer = ShortBuffer.allocate(sampleCount);

							ByteBuffer byteBuffer = ByteBuffer.wrap(audioBuffer, 0, bytesRead);
							// Follows the line's byte order, so big-endian formats decode
							// correctly.
							byteBuffer.order(audioFormat.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

							while (byteBuffer.hasRemaining()) {
								// 8位样本放大到16位
								shortBuffer.put(bytesPerSample == 1 ? (short) (byteBuffer.get() << 8) : byteBuffer.getShort());
							}

							// Flipping resets the position to zero so the recorder reads the
							// buffer from the start.
							shortBuffer.flip();

							// 创建音频Frame
							Frame audioFrame = new Frame();
							audioFrame.sampleRate = (int) audioFormat.getSampleRate();
							audioFrame.audioChannels = audioFormat.getChannels();
							// A single buffer holds the interleaved samples for all channels.
							audioFrame.samples = new Buffer[] { shortBuffer };

							// 记录音频帧（同样加锁，避免与视频线程并发写入muxer导致状态机错误）
							if (cameraModel.getRecorder() != null && cameraModel.getRecorder().getAudioChannels() > 0
									&& !cameraModel.isRecordingPausedProperty().get()) {
								try {
									FrameRecorder recorder = cameraModel.getRecorder();
									// 必须加锁否则muxer state错误
									synchronized (recorder) {
										// 获取单调递增的微秒时间戳，并转换为muxer禁止使用-1作为时间戳
										long audioPtsMicros = (System.nanoTime() - recordingStartNanos) / 1000;
										long muxerTs = cameraModel.nextAudioTimestampMicros(audioPtsMicros);
										audioFrame.timestamp = muxerTs;
										recorder.setTimestamp(muxerTs);
										recorder.record(audioFrame);
									}
								} catch (Exception e) {
									// Any write failure ends capture quietly; the finally block
									// still stops and closes the line.
									break;
								}
							}
						}

						// 短暂休眠，避免空转
						try {
							// Short sleep between reads so the loop does not spin when a read
							// returns nothing.
							Thread.sleep(5);
						} catch (InterruptedException e) {
							break;
						}
					}

				} catch (Exception e) {
					logger.error("音频捕获错误: ", e);
				} finally {
					if (line != null) {
						line.stop();
						line.close();
					}
				}
			});
			// Daemon status lets the JVM exit while the thread is blocked on a read.
			audioThread.setDaemon(true);
			audioThread.setName("AudioCapture");
			audioThread.start();
		} else {
			logger.info("录制器未正确配置音频，跳过音频捕获");
		}
	}

	/**
	 * 查找支持的音频格式
	 */
	private AudioFormat findSupportedAudioFormat() {
		// 尝试多种音频格式，按优先级排序
		AudioFormat[] formatsToTry = {
				// 1. 标准44.1kHz, 16-bit, 立体声, 小端, PCM有符号
				new AudioFormat(44100, 16, 2, true, false),
				// 2. 44.1kHz, 16-bit, 立体声, 大端
				new AudioFormat(44100, 16, 2, true, true),
				// 3. 44.1kHz, 8-bit, 立体声
				new AudioFormat(44100, 8, 2, true, false),
				// 4. 44.1kHz, 16-bit, 单声道
				new AudioFormat(44100, 16, 1, true, false),
				// 5. 22.05kHz, 16-bit, 立体声
				new AudioFormat(22050, 16, 2, true, false),
				// 6. 48kHz, 16-bit, 立体声
				new AudioFormat(48000, 16, 2, true, false) };

		// Returns the first format the system reports as supported, in the order listed above.
		for (AudioFormat format : formatsToTry) {
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
			if (AudioSystem.isLineSupported(info)) {
				logger.info("找到支持的音频格式: " + format);
				return format;
			}
		}

		// 如果上面都不支持，尝试获取系统默认的
		try {
			// Fallback: asks for a line with the first format and returns whatever format that
			// line reports; any failure returns null.
			DataLine.Info info = new DataLine.Info(TargetDataLine.class,
					new AudioFormat(44100, 16, 2, true, false));
			TargetDataLine line = (TargetDataLine) AudioSystem.getLine(info);
			AudioFormat format = line.getFormat();
			line.close();
			logger.info("使用系统默认音频格式: " + format);
			return format;
		} catch (Exception e) {
			logger.error("无法获取系统默认音频格式: ", e);
			return null;
		}
	}

	/**
	 * 根据音频格式调整录制器参数
	 */
	private void adjustRecorderForAudioFormat(AudioFormat audioFormat) {
		if (cameraModel.getRecorder() == null)
			return;

		try {
			// 设置音频通道数
			cameraModel.getRecorder().setAudioChannels(audioFormat.getChannels());

			// 设置采样率
			cameraModel.getRecorder().setSampleRate((int) audioFormat.getSampleRate());

			// 设置采样格式（FFmpeg采样格式编号）
			if (audioFormat.getSampleSizeInBits() == 16) {
				if (audioFormat.isBigEndian()) {
					cameraModel.getRecorder().setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
				} else {
					cameraModel.getRecorder().setSampleFormat(avutil.AV_SAMPLE_FMT_S16P);
				}
			} else if (audioFormat.getSampleSizeInBits() == 8) {
				cameraModel.getRecorder().setSampleFormat(avutil.AV_SAMPLE_FMT_U8);
			} else {
				// 其他位深使用FLTP
				cameraModel.getRecorder().setSampleFormat(avutil.AV_SAMPLE_FMT_FLTP);
			}

		} catch (Exception e) {
			logger.error("调整录制器音频设置失败: ", e);
		}
	}

	/**
	 * 启动时间更新线程
	 */
	private void startTimeUpdateThread() {
		Thread timeUpdateThread = new Thread(() -> {
			// One thread per segment; it stops on pause or stop, and the next startRecording
			// launches a new one.
			while (cameraModel.isRecordingProperty().get() && !cameraModel.isRecordingPausedProperty().get()) {
				// 计算总录制时间
				long elapsedTime = totalRecordTime + (System.currentTimeMillis() - currentSegmentStartTime);
				String timeStr = formatTime(elapsedTime);

				// Property and view updates run on the JavaFX application thread.
				Platform.runLater(() -> {
					if (videoView != null) {
						videoView.updateRecordTime(elapsedTime);
					}
					cameraModel.statusProperty().set("● 录制中 " + timeStr);
				});

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
		});
		timeUpdateThread.setDaemon(true);
		timeUpdateThread.start();
	}

	/**
	 * Minutes do not wrap at 60, so 3,725,000 ms is shown as "62:05".
	 */
	private String formatTime(long millis) {
		long seconds = millis / 1000;
		long minutes = seconds / 60;
		seconds %= 60;
		return String.format("%02d:%02d", minutes, seconds);
	}

	/**
	 * The timer thread reads this field on each tick, so a view set during recording takes effect
	 * at the next refresh.
	 */
	public void setVideoView(VideoView videoView) {
		this.videoView = videoView;
	}
}
