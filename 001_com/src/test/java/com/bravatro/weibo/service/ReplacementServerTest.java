/*
 * Runs app services end to end against StubServer, which each test starts before it and stops
 * after it, so every test has its own server on the port the services call. The upload helper
 * writes a clip to the app temp folder, gets a post id and chunk URL from PublishService.setup,
 * and sends the first chunk. Tests then finish and publish the post and read it back through
 * VBlogService and UserService. The tests rely on the latest Jobs.logIn deciding which account the
 * following service calls act for.
 */
package com.bravatro.weibo.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.HttpClientManager;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.store.LoginUser;

import stubs.server.StubServer;

/** The app's services against the replacement backend (stubs/server), started in-process on port 8080. */
@RunWith(AppTestRunner.class)
public class ReplacementServerTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** Setup and the first chunk through PublishService; gives the post id and chunk URL. */
	static PublishObject upload(PublishService pub, byte[] clip, int sent) throws Exception {
		// The clip always goes to the same file name under the app temp path, and setup is given
		// only that stored path, so the file is written before the call.
		File f = new File(MyEnvironment.APP_TMP_PATH, "clip.3gp");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), clip);
		PublishObject task = new PublishObject();
		task.mStorePath = f.getPath();
		PublishObject post = pub.setup(task);
		// post returns the offset the server holds after the chunk; starting at 0 and sending
		// `sent` bytes, that offset must equal `sent`, for example 2000 for the partial upload
		// below.
		assertEquals(sent, pub.post(post.mPostUrl, post.mPostId, 0, Arrays.copyOf(clip, sent)));
		return post;
	}

	@Test
	public void publishedVideoIsSeenLikedCommentedAndItsAuthorFollowed() throws Exception {
		LoginUser alice = Jobs.logIn("alice");
		PublishService pub = new PublishService();
		String postId = upload(pub, new byte[3000], 3000).mPostId;
		// Finish must succeed before publish; null is passed for the head bytes, which the second
		// test does supply.
		assertTrue(pub.finish(postId, null));
		ModelVideo model = new ModelVideo();
		model.des = "#我家宠物# 我的猫";
		assertTrue(pub.publish(postId, model));

		// From here bob acts: he follows alice, comments and likes, and these later show up as
		// alice's one like and unread counts.
		Jobs.logIn("bob");
		UserService users = new UserService();
		assertTrue(users.followingAdd(alice.uid));
		VBlogService blogs = new VBlogService();
		// The first entry of the listing must be the post just published, checked by its text and
		// its author.
		VBlog blog = blogs.loadVBlog(3, 0, -1).get(0);
		assertEquals(model.des, blog.des);
		assertEquals(alice.uid, blog.uid);
		SquareItem pets = null;
		// The category item with param "2" must show the new post's vProfile as its first logo; if
		// no such item exists, pets stays null and the check throws.
		for (SquareItem item : blogs.loadSquare(true))
			if ("category".equals(item.type) && "2".equals(item.param))
				pets = item;
		assertEquals(blog.vProfile, pets.logos[0]);
		assertTrue(blogs.commentBlog(blog.vId, "好可爱", -1));
		assertTrue(blogs.likeBlog(blog.vId));
		// A second like by the same user fails and leaves RET_ERR_LIKED as the error code, so a
		// user's like counts once.
		assertFalse(blogs.likeBlog(blog.vId));
		assertEquals(ConstService.RET_ERR_LIKED, blogs.getErrCode());
		assertEquals(1, users.loadUserInfo(alice.uid, null).relation);

		// Logging alice in again and caching her switches the following reads to her account: one
		// like, bob's comment, and one unread item each for comment, follower and notify.
		CacheService.getService().cacheUser(new UserService().login("alice", "secret1", null));
		VBlog mine = blogs.loadBlogById(blog.vId);
		assertEquals(1, mine.likes);
		assertEquals("好可爱", blogs.loadComments(blog.vId, 0, 5).get(0).txt);
		DynamicInfo unread = new UserService().loadDynamicInfo();
		assertEquals(1, unread.counts[DynamicInfo.NOTICE_COMMENT]);
		assertEquals(1, unread.counts[DynamicInfo.NOTICE_FOLLOWER]);
		assertEquals(1, unread.counts[DynamicInfo.NOTICE_NOTIFY]);
	}

	@Test
	public void uploadResumesAtTheServersOffsetAndPlaysBackByRange() throws Exception {
		Jobs.logIn("carol");
		byte[] clip = new byte[3000];
		for (int i = 0; i < clip.length; i++)
			clip[i] = (byte) i;
		PublishService pub = new PublishService();
		PublishObject post = upload(pub, clip, 2000);
		String postId = post.mPostId, chunkUrl = post.mPostUrl;
		// Resending the first 2000 bytes at offset 0 still reports 2000, and trace reports the
		// same offset, so a resumed upload continues from what the server already holds.
		assertEquals(2000, pub.post(chunkUrl, postId, 0, Arrays.copyOf(clip, 2000)));
		assertEquals(2000, pub.trace(postId));
		// The remaining 1000 bytes, sent at offset 2000, bring the total to 3000.
		assertEquals(3000, pub.post(chunkUrl, postId, 2000, Arrays.copyOfRange(clip, 2000, 3000)));
		byte[] head = new byte[1024];
		Arrays.fill(head, (byte) 7);
		// The 1024-byte head of 7s is expected to replace the clip's first 1024 bytes in what is
		// played back.
		assertTrue(pub.finish(postId, head));
		assertTrue(pub.publish(postId, new ModelVideo()));
		String url = new VBlogService().loadVBlog(4, 0, -1).get(0).videoUrl;

		// Builds the expected file: the clip with its first 1024 bytes overwritten by the head.
		System.arraycopy(head, 0, clip, 0, head.length);
		File played = new File(MyEnvironment.APP_TMP_PATH, "played.3gp");
		// The local file already holds the first 100 expected bytes. With the true flag,
		// downloadUrl must fetch the rest by range for the file to equal the expected bytes.
		try (FileOutputStream out = new FileOutputStream(played)) {
			out.write(clip, 0, 100);
		}
		assertTrue(new HttpClientManager().downloadUrl(url, played.getPath(), true));
		assertArrayEquals(clip, Files.readAllBytes(played.toPath()));
	}

	@Test
	public void wrongPasswordGives40022AndAnUnknownToken40024() {
		Jobs.logIn("dave");
		UserService users = new UserService();
		// A wrong password gives null, with RET_USER_PASS as the error code.
		assertNull(users.login("dave", "wrong", null));
		assertEquals(ConstService.RET_USER_PASS, users.getErrCode());

		// An unknown token is renewed while the password is still stored: loadDynamicInfo succeeds
		// and the cached token changes.
		CacheService.User_token = "token_unknow";
		assertNotNull(new UserService().loadDynamicInfo());
		assertNotEquals("token_unknow", CacheService.User_token);

		// With the stored password cleared the token cannot be renewed, so the call returns null
		// with RET_NOT_LOGIN.
		Prefers.getPrefers().setValue(Prefers.KEY_USER_PASSWORD, null);
		CacheService.User_token = "token_unknow";
		UserService lost = new UserService();
		assertNull(lost.loadDynamicInfo());
		assertEquals(ConstService.RET_NOT_LOGIN, lost.getErrCode());
	}
}
