/* Shared by the stand-ins for libfilter and libfun_3gpclip: copies a file in blocks, reporting the
 * percentage done and stopping when *cancel is set. Returns 0 when the whole file was copied. */
#include <stdio.h>

static int copy_file(const char *src, const char *dst, volatile int *progress, volatile int *cancel)
{
	char buf[65536];
	size_t n;
	long size, done = 0;
	FILE *in = fopen(src, "rb"), *out;
	if (!in)
		return -1;
	out = fopen(dst, "wb");
	if (!out) {
		fclose(in);
		return -1;
	}
	fseek(in, 0, SEEK_END);
	size = ftell(in);
	rewind(in);
	while (!(cancel && *cancel) && (n = fread(buf, 1, sizeof buf, in)) > 0) {
		fwrite(buf, 1, n, out);
		done += n;
		if (progress && size > 0)
			*progress = (int) (done * 100 / size);
	}
	fclose(in);
	if (fclose(out) != 0 || done != size || (cancel && *cancel)) {
		remove(dst);
		return -1;
	}
	if (progress)
		*progress = 100;
	return 0;
}
